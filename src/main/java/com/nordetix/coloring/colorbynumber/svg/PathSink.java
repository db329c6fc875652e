package com.nordetix.coloring.colorbynumber.svg;

/**
 * Receiver of path drawing commands. PathCommands implements it to record commands and can replay
 * them into another implementation.
 */
public interface PathSink {

    /**
     * Прорисовать линию от текущей позиции до заданной, и перейти в неё.
     */
    void lineTo(float x, float y);

    /**
     * Перейти к заданной позиции.
     */
    void moveTo(float x, float y);

    /**
     * Замкнуть текущую фигуру, соединив её начальную точку с конечной.
     */
    void close();

    /**
     * Нарисовать кривую безье третьей степени от текущей позиции до заданной,
     * используя две опорных точки.
     */
    void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y);

    /**
     * Нарисовать кривую безье второй степени от текущей позиции до заданной,
     * используя одну опорную точку.
     */
    void quadTo(float cx, float cy, float x, float y);

    /**
     * Нарисовать дугу от текущей позиции до заданной, используя радиусы, поворот,
     * позицию и расположение дуги.
     */
    void arcTo(float rx, float ry, float rotationAngle, boolean largeArc,
               boolean sweep, float x, float y);
}
