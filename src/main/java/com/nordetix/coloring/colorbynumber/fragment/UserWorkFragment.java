/*
 * Shows the user's saved works in a two-column grid that is reloaded from DatabaseManager each
 * time the fragment resumes. Tapping a card reaches onWorkSelected through UserWorkClickForwarder
 * and opens a full-screen popup. The popup has a square preview read from the app's files
 * directory and buttons to delete the work, open it in PathActivity, or cancel. The root view, the
 * popup and its view are built once and reused, and the userWorks list is shared with the adapter
 * and updated in place. onAttach must have stored the activity before views are built, because
 * sizes and the database helper depend on it.
 */
package com.nordetix.coloring.colorbynumber.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.adapter.UserWorkAdapter;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.layout.GridSpacingDecoration;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.UserWork;
import com.nordetix.coloring.colorbynumber.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class UserWorkFragment extends Fragment {
    private FragmentActivity activity;
    private UserWorkAdapter adapter;
    private DatabaseManager dataHelper;
    private RecyclerView recyclerView;
    private RelativeLayout noDataView;
    /**
     * Inflated on the first showWorkDialog call and reused for every later work, so its button
     * listeners are rebound on each show.
     */
    private View shareDialogView = null;
    private PopupWindow sharePopup = null;

    /**
     * Same list instance the adapter was built with; refreshList clears and refills it rather than
     * replacing it, so the adapter keeps seeing the data.
     */
    private ArrayList<UserWork> userWorks;
    /**
     * Cached across onCreateView calls so the grid, adapter and listeners are built only once per
     * fragment instance.
     */
    private View rootView;
    private View restartDialogView = null;
    private PopupWindow restartPopup = null;

    /**
     * Side of the square preview card in pixels; it stays 0 until the first dialog is shown and is
     * not recomputed on later shows.
     */
    private int cardSize = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call inflates and wires the views; later calls return the cached root instead.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.my_fragment, container, false);
            initViews();
        } else {
            // A View can have only one parent, so the cached root's old container is emptied
            // before the root is returned; adding a still-attached view to a new parent throws
            // IllegalStateException.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeAllViewsInLayout();
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any FragmentActivity can host this fragment (FavoriteActivity, TemplateActivity).
        this.activity = (FragmentActivity) context;
    }

    private void initViews() {
        // onAttach runs before onCreateView, so activity is already set here; this helper is later
        // used by refreshList, deleteWork and openWork.
        dataHelper = new DatabaseManager(getActivity());
        // Column width for the two-column grid: screen width minus dpToPx(48), halved. For
        // example, a width of 1080 with dpToPx(48) = 144 gives (1080 - 144) / 2 = 468.
        int width = (AppUtils.getScreenWidth(activity) - AppUtils.dpToPx(activity, 48.0F)) / 2;

        recyclerView = rootView.findViewById(R.id.list_view);
        ImageView settingBtn = rootView.findViewById(R.id.id_setting);
        noDataView = rootView.findViewById(R.id.id_no_data);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // Spacing comes from dpToPx(8), and the decoration is given the same span count of 2 as
        // the layout manager.
        recyclerView.addItemDecoration(new GridSpacingDecoration(AppUtils.dpToPx(activity, 8.0F), 2));
        // Starts empty; the first refreshList from onResume fills it.
        userWorks = new ArrayList<>();
        adapter = new UserWorkAdapter(activity, userWorks, width);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(new UserWorkClickForwarder(this));

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingClick(v);
            }
        });
    }

    /**
     * Reached through UserWorkClickForwarder; nothing happens without an attached activity,
     * because the dialog uses it for sizing and inflation.
     */
    public void onWorkSelected(UserWork userWork) {
        if (activity != null) {
            showWorkDialog(userWork);
        }
    }

    public void onSettingClick(View v) {
        openSettings();
    }

    /**
     * Reloads every work from the database; it runs on each resume and after a delete.
     */
    private void refreshList() {
        if (activity != null) {
            Collection<UserWork> works = dataHelper.getAllUserWorks(activity);
            // A null or empty result shows the empty view in place of the grid.
            if (works != null && works.size() > 0) {
                userWorks.clear();
                userWorks.addAll(works);
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            PainByNumberInfoBean painByNumberInfoBean = dataHelper.getPainInfo();
            if (painByNumberInfoBean != null && !painByNumberInfoBean.isUserSubscription() && !painByNumberInfoBean.getIsPurchaseNoAd()) {
            }
        }
    }

    /**
     * Lazily creates the popup view and PopupWindow. Each call then squares the card, rebinds the
     * three buttons to this work and loads its preview before showing the popup centred over the
     * window.
     */
    private void showWorkDialog(final UserWork work) {
        if (shareDialogView == null) {
            // The tablet check and card size run only together with the one-time inflation. For
            // example, on a phone a width of 1080 with dpToPx(92) = 276 gives an 804-pixel card.
            if (AppUtils.isTablet(activity)) {
                cardSize = AppUtils.getScreenWidth(activity) - AppUtils.dpToPx(activity, 464.0F);
                shareDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restart_pad, null);
            } else {
                shareDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share, null);
                cardSize = AppUtils.getScreenWidth(activity) - AppUtils.dpToPx(activity, 92.0F);
            }
        }

        if (sharePopup == null) {
            sharePopup = new PopupWindow(shareDialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            sharePopup.setBackgroundDrawable(new BitmapDrawable());
            // With clipping disabled, the full-screen popup may extend past the screen bounds.
            sharePopup.setClippingEnabled(false);
            sharePopup.setAnimationStyle(R.style.anim_popupWindow);
        }

        // Width and height both take cardSize, which keeps the card square on every show.
        shareDialogView.findViewById(R.id.id_card).getLayoutParams().width = cardSize;
        shareDialogView.findViewById(R.id.id_card).getLayoutParams().height = cardSize;

        shareDialogView.findViewById(R.id.id_delete_share_cancel).setVisibility(View.VISIBLE);

        LinearLayout deleteButton = shareDialogView.findViewById(R.id.id_delete_layout);
        TextView restart = shareDialogView.findViewById(R.id.id_restart_tv);
        TextView share = shareDialogView.findViewById(R.id.id_share_bt);
        TextView cancel = shareDialogView.findViewById(R.id.id_cancel_bt);
        ImageView img = shareDialogView.findViewById(R.id.id_img);
        // isFinished 1 labels the button as share and 0 as continue; any other value leaves the
        // label from the previous show.
        if (work.getIsFinished() == 1) {
            share.setText(R.string.dialog_share);
        } else if (work.getIsFinished() == 0) {
            share.setText(R.string.dialog_continue);
        }
        // Listeners are set anew on every show so they capture this call's work rather than the
        // one shown before.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWork(work, v);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWork(work, v);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissShareDialog(v);
            }
        });

        String filePath = getActivity().getFilesDir().getAbsolutePath();

        String fileName = work.getSvgFileName();
        // The preview path is the files directory, a slash, the work's SVG file name and the
        // suffix "paint". For example, a name "abc" gives <filesDir>/abcpaint.
        File file = new File(filePath + "/" + fileName + "paint");

        if (file.exists()) {
            // Both Glide caches are bypassed so the picture is read from the file on each show;
            // when the file is absent, no load is started.
            Glide.with(getActivity()).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(img);
        }
        sharePopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }

    /**
     * Order matters: the work row is deleted before refreshList, so the reloaded grid no longer
     * contains it; the popup is closed last.
     */
    private void deleteWork(UserWork work, View v) {
        if (activity != null) {
            dataHelper.deleteUserWork(activity, work);
            // The template is found by the work's SVG file name; its isSubscriptionUsed is reset
            // to 0 and saved, and when no record is found only the work row is removed.
            ImgInfo imgInfo = this.dataHelper.getImgInfoByName(work.getSvgFileName());
            if (imgInfo != null) {
                imgInfo.isSubscriptionUsed = 0;
                dataHelper.updateImgInfo(imgInfo);
            }
            refreshList();
            sharePopup.dismiss();
            if (activity != null) {
            }
        }
    }

    /**
     * The template's stored ImgInfo is passed, because PathActivity reads the template from the
     * "svg_path" extra and saving the work writes it back. "from" = true marks a launch from the
     * user-work list.
     */
    private void openWork(UserWork work, View v) {
        // The popup is dismissed before launching, ahead of the host activity being finished at
        // the end of this method.
        sharePopup.dismiss();
        // The stored template's name, type and id are overwritten in memory with the work's
        // values, so the extra carries the work's identity.
        ImgInfo imgInfo = dataHelper.getImgInfoByName(work.getSvgFileName());
        imgInfo.setName(work.getSvgFileName());
        imgInfo.setTypeId(work.getTypeId());
        imgInfo.setTypeName(work.getTypeName());
        imgInfo.setId(work.getImgInfoId());
        Intent intent = new Intent(getActivity(), PathActivity.class);
        intent.putExtra("svg_path", imgInfo);
        intent.putExtra("from", true);
        startActivity(intent);
        NordeTixApplication.showInterstitial();
        // Finishing the host activity after the launch means leaving PathActivity does not come
        // back to this list.
        getActivity().finish();
    }



    private void dismissShareDialog(View v) {
        sharePopup.dismiss();
    }

    private void openSettings() {
        if (activity != null) {
        }
    }

    private void dismissRestartPopup(View v) {
        restartPopup.dismiss();
    }


    private void onFacebookClick(View v) {
        try {
            if (activity != null) {
            }
            openSocialLink("facebook", "https://facebook.example/coloring-art-page/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onInstagramClick(View v) {
        try {
            if (activity != null) {
            }
            openSocialLink("ins", "https://instagram.example/coloring_art/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCopyrightClick(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example/Copyright_Notice.html")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEmptyClick(View v) {
    }

    private String buildEmailContent() {
        return getString(R.string.email_content, "1.1.7.3", Build.VERSION.RELEASE, Build.MODEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes works added or deleted while the fragment was in the
        // background appear when it returns.
        refreshList();
    }

    // Opens the link in the installed app if present, otherwise in a browser
    private void openSocialLink(String type, String url) {
        if (activity != null) {
            Uri uri = Uri.parse(url);
            if (type.equalsIgnoreCase("ins")) {
                Intent inst = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                if (inst == null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    inst.setData(uri);
                    inst.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(inst);
                }
            } else if (type.equalsIgnoreCase("facebook")) {
                Intent fb = activity.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                if (fb == null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    fb.setData(uri);
                    fb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(fb);
                }
            }
        }
    }

    public UserWorkFragment getSelf() {
        return this;
    }

    /**
     * Redraws the grid from the current userWorks without querying the database; before the views
     * are built the adapter is null and nothing happens.
     */
    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The share popup is checked first, then the restart popup; at most one popup closes per call,
     * and true reports that one did.
     */
    public boolean dismissPopupIfShowing() {
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
            return true;
        }
        if (restartPopup != null && restartPopup.isShowing()) {
            restartPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Replaces the database helper with a new one bound to the attached activity; later
     * refreshList, deleteWork and openWork calls use it.
     */
    public void reloadDataHelper() {
        if (activity != null) {
            this.dataHelper = new DatabaseManager(activity);
            PainByNumberInfoBean painByNumberInfoBean = this.dataHelper.getPainInfo();
            if (painByNumberInfoBean != null && activity != null && !painByNumberInfoBean.isUserSubscription() && !painByNumberInfoBean.getIsPurchaseNoAd()) {
            }
        }
    }
}
