package com.nordetix.coloring.colorbynumber.download;

import com.nordetix.coloring.colorbynumber.model.ImgInfo;

import java.util.List;

/**
 * Body of the online template list: {"data": [ImgInfo, ...]}.
 */
public class BaseInfo {
    public List<ImgInfo> data;
}
