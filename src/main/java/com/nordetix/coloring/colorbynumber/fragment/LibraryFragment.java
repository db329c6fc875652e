/*
 * Shows a two-column grid of coloring templates grouped by type, built from a bundled JSON asset.
 * onTemplateClick decides whether a tapped template opens the painting screen directly or shows a
 * popup offering a rewarded video. After the view is created, loadTemplates parses the asset,
 * writes every template to DatabaseManager, reads them back per type into typeTemplates, and then
 * puts a reversed type_0 list in front. The ImgAdapter holds typeTemplates by reference. The popup
 * is built once and reused, and closing it without watching a video raises a counter in the stored
 * user info that can change the user type. A banner links to an app picked at random from
 * NordeTixApplication.appList.
 */
package com.nordetix.coloring.colorbynumber.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetix.coloring.colorbynumber.NordeTixApplication;
import com.nordetix.coloring.colorbynumber.R;
import com.nordetix.coloring.colorbynumber.adapter.ImgAdapter;
import com.nordetix.coloring.colorbynumber.activities.PathActivity;
import com.nordetix.coloring.colorbynumber.database.DatabaseManager;
import com.nordetix.coloring.colorbynumber.database.PrefsConfig;
import com.nordetix.coloring.colorbynumber.util.AppUtils;
import com.nordetix.coloring.colorbynumber.model.ImgInfo;
import com.nordetix.coloring.colorbynumber.model.PainByNumberInfoBean;
import com.nordetix.coloring.colorbynumber.model.SvgImg;
import com.nordetix.coloring.colorbynumber.model.TimeTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LibraryFragment extends Fragment implements View.OnClickListener {


    /**
     * The same list object is passed to the ImgAdapter constructor, so it must be changed in place
     * (clear/add) and never reassigned, or the adapter would keep showing the old list.
     */
    public ArrayList<ArrayList<ImgInfo>> typeTemplates = new ArrayList<>();
    /**
     * Scratch list used by mergeTemplates to build the reordered lists before they are copied back
     * into typeTemplates.
     */
    public ArrayList<ArrayList<ImgInfo>> shownTemplates = new ArrayList<>();
    private ArrayList<String> typeNames = new ArrayList<>();
    private ArrayList<String> shownTypeNames = new ArrayList<>();
    private View rootView;
    private FragmentActivity activity;

    private RecyclerView recyclerView;
    private PainByNumberInfoBean userInfo;
    private DatabaseManager database;

    private boolean loadedFlag;
    private PopupWindow popupWindow;
    private ImageView cardImage;
    private ImgInfo selectedInfo;
    private ImageView dismissButton;
    private ImageView freeBadge;
    private RelativeLayout videoLayout;
    private LinearLayout videoLayoutContainer;
    private ProgressBar videoLoadingBar;
    private TextView videoButton;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private boolean videoClicked = false;

    private boolean firstVisible = true;
    private int position = 0;

    ImgAdapter adapter;

    LinearLayout unicornDownload;
    TextView unicornText;
    /**
     * Index into NordeTixApplication.appList for the banner; -1 means the default store link is
     * used.
     */
    int promoIndex=-1;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a FragmentActivity; the stored reference is
        // used later for the database, assets and starting activities.
        this.activity = (FragmentActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached across view recreation so initViews, and with it the adapter
        // and database, is set up only once per fragment instance.
        if (rootView == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                position = arguments.getInt("position");
            }
            rootView = inflater.inflate(R.layout.fragment_library, container, false);
            initViews();
        } else {
            // A view cannot have two parents, so the cached root is detached before being
            // returned; otherwise adding it to the new container would throw
            // IllegalStateException. Note that removeAllViewsInLayout drops every child of the old
            // parent, not just rootView.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including when the cached rootView is reused; loadTemplates
        // clears all lists first, so the lists are not duplicated.
        loadTemplates();
    }

    public void refresh() {
    }

    /**
     * Only refreshes the cached user info; it does nothing until initViews has created the
     * database.
     */
    public void reloadUserInfo() {
        if (database != null) {
            userInfo = database.getPainInfo();
        }
    }

    private void initViews() {
        database = new DatabaseManager(activity);
        userInfo = database.getPainInfo();

        recyclerView = rootView.findViewById(R.id.list_view);

         unicornDownload = rootView.findViewById(R.id.unicorn_download);
        unicornText=rootView.findViewById(R.id.txt_unicorn);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        manager.setItemPrefetchEnabled(true);
        manager.setInitialPrefetchItemCount(5);
        // The adapter receives typeTemplates while it is still empty; loadTemplates fills it later
        // and calls notifyDataSetChanged.
        adapter = new ImgAdapter(activity, userInfo, typeTemplates, position);
        adapter.setSelectListener(new ImgInfoSelectForwarder(this));
        adapter.setClickListener(new ImgInfoChangeForwarder(adapter));
        recyclerView.setAdapter(adapter);


        // The grid has two columns of varying height, scrolling vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));


        // pick a random promoted app, unless it is this app itself
        if (NordeTixApplication.appList.size() > 0) {
            int promoCount = NordeTixApplication.appList.size();
            Random rand = new Random();
            // n is in 2..81 and is reduced modulo the list size; for example, with 5 apps and n =
            // 37, promoIndex = 37 % 5 = 2.
            int n = rand.nextInt(80) + 2;
            promoIndex = n%promoCount;

            // If the pick is the running app, promoIndex is reset so the banner keeps its layout
            // text and the default link.
            if (NordeTixApplication.appList.get(promoIndex).getPackageName().equals(getActivity().getPackageName())) {
                promoIndex = -1;
            } else {
                unicornText.setText(NordeTixApplication.appList.get(promoIndex).getName());
            }
        }

        unicornDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String downloadLink = "https://play.google.com/store/apps/details?id=com.colorbynumber.unicorn.nordetix";
                // promoIndex is -1 both when appList is empty and when the pick was this app, so
                // only a real foreign pick replaces the default link.
                if(promoIndex!=-1){
                    downloadLink = "https://play.google.com/store/apps/details?id=" + NordeTixApplication.appList.get(promoIndex).getPackageName();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
                startActivity(intent);
            }
        });

    }


    public void onTemplateClick(ImgInfo imageInfo) {
        // Taps are ignored for null info and for offline templates whose SVG is not done; an
        // offline template with isSvgDone == 1 still passes.
        if (imageInfo != null && (imageInfo.isOffline != 1 || imageInfo.isSvgDone == 1)) {
            selectedInfo = imageInfo;
            videoClicked = false;
            // Because && binds tighter than ||, this opens directly when the user has a
            // subscription, when the user type is 100, or when the template is marked
            // isSubscriptionUsed, whatever its saleType.
            if (userInfo != null && userInfo.isUserSubscription() || userInfo != null && userInfo.getUserType() == 100 ||
                    imageInfo.isSubscriptionUsed == 1) {
                openPathActivity(imageInfo, false);
            } else if (userInfo != null && userInfo.getUserType() == 200) {
                if (imageInfo.saleType == NordeTixApplication.premiumSaleType) {
                    showSharePopup(imageInfo);

                } else {
                    openPathActivity(imageInfo, false);

                }

            } else {
                if (imageInfo.saleType == NordeTixApplication.rewardSaleType) {
                    showSharePopup(imageInfo);

                } else if (imageInfo.saleType == NordeTixApplication.premiumSaleType) {
                    showSharePopup(imageInfo);
                } else {
                    openPathActivity(imageInfo, false);
                }
            }
        }
    }

    private void openPathActivity(ImgInfo info, boolean fromVideo) {
        if (activity != null) {
            // Clearing the flag lets setUserVisibleHint pass its !loadedFlag check again the next
            // time the fragment becomes visible.
            loadedFlag = false;
        }
        Intent intent = new Intent(getActivity(), PathActivity.class);
        intent.putExtra("svg_path", info);
        intent.putExtra("enter_with_reward", fromVideo);
        intent.putExtra("from", false);
        // After PathActivity starts and the interstitial is requested, the hosting activity is
        // finished, so this fragment does not stay in the back stack.
        activity.startActivity(intent);
        NordeTixApplication.showInterstitial();
        getActivity().finish();
    }

    private void loadTemplates() {
        typeTemplates.clear();
        shownTemplates.clear();
        typeNames.clear();
        shownTypeNames.clear();

        StringBuilder json = readLocalTemplate();
        Gson gson = new Gson();
        // If the asset could not be read, the builder is empty and Gson returns null for empty
        // input, so the if below skips loading and the lists stay empty.
        List<SvgImg> types = gson.fromJson(String.valueOf(json), new SvgImgListToken().getType());
        if (types != null && types.size() != 0) {
            for(int i=0;i<types.size();i++) {
                // Replaces the JSON names of type_0 through type_5 with localized strings; any
                // other typeId keeps the name from the asset.
                if(types.get(i).typeId.equals("type_0")) {
                    types.get(i).name = getResources().getString(R.string.type_0);
                }else if(types.get(i).typeId.equals("type_1")) {
                    types.get(i).name = getResources().getString(R.string.type_1);
                }else if(types.get(i).typeId.equals("type_2")) {
                    types.get(i).name = getResources().getString(R.string.type_2);
                }else if(types.get(i).typeId.equals("type_3")) {
                    types.get(i).name = getResources().getString(R.string.type_3);
                }else if(types.get(i).typeId.equals("type_4")) {
                    types.get(i).name = getResources().getString(R.string.type_4);
                }else if(types.get(i).typeId.equals("type_5")) {
                    types.get(i).name = getResources().getString(R.string.type_5);
                }
            }

            ArrayList<String> typeIds = new ArrayList<>();
            ArrayList<String> typeShowName = new ArrayList<>();
            for (int i = 0; i < types.size(); i++) {
                List<ImgInfo> imgInfoList = types.get(i).template;

                for (ImgInfo imgInfo : imgInfoList) {

                    ImgInfo info = new ImgInfo();
                    info.typeName = types.get(i).name;
                    info.typeId = types.get(i).typeId;
                    // The template name must be a decimal number, because it becomes the record
                    // id; a non-numeric name throws NumberFormatException and stops the whole
                    // load.
                    info.id = Long.parseLong(imgInfo.name);
                    info.name = imgInfo.name;
                    info.saleType = imgInfo.saleType;
                    info.isOffline = 0;
                    database.saveImgInfo(info);
                }

                typeIds.add(types.get(i).typeId);
                typeShowName.add(types.get(i).name);
            }


            for (int i = 0; i < typeIds.size(); i++) {
                // The grid lists are read back from the database by typeId, not taken from the
                // parsed objects; each list index matches the order of types in the asset.
                Collection<ImgInfo> imgs = database.getImgInfoByType(typeIds.get(i));
                typeTemplates.add(i, new ArrayList<>(imgs));
                this.typeNames.add(i, typeShowName.get(i));
            }
            mergeTemplates();
            adapter.notifyDataSetChanged();
        }
    }

    private void startVideo() {
        NordeTixApplication.showRewardedVideo();
    }


    // puts the reversed "type_0" templates in front of all type lists
    private void mergeTemplates() {
        Collection<ImgInfo> imgInfoList = database.getImgInfoByType("type_0");
        if (imgInfoList != null && imgInfoList.size() > 0) {
            ArrayList<ImgInfo> imgInfos = new ArrayList<>(imgInfoList);
            Collections.reverse(imgInfos);
            // Builds one more entry than typeTemplates holds: index 0 gets the reversed type_0
            // list and index i gets typeTemplates[i-1]. For example, three types give four lists.
            // If the asset itself contains type_0, its templates appear both first (reversed) and
            // in their own slot.
            for (int i = 0; i < typeTemplates.size() + 1; i++) {
                if (i == 0) {
                    shownTemplates.add(0, imgInfos );
                    shownTypeNames.add(0, getString(R.string.type_0));
                } else {
                    shownTemplates.add(i, typeTemplates.get(i - 1));
                    shownTypeNames.add(i, typeNames.get(i - 1));
                }

            }

            // Copies the merged order back into the adapter's list object. Nothing changes when
            // the database has no type_0 records.
            typeTemplates.clear();
            typeTemplates.addAll(shownTemplates);
        }
    }

    /**
     * Keeps a single TimeTable row with id 1, creating it on first use and otherwise only
     * overwriting its time.
     */
    private void saveTime(String onlineTemplateDate) {
        TimeTable timeTable = database.getTimeTable();
        if (timeTable == null) {
            timeTable = new TimeTable();
            timeTable.id = 1L;
            timeTable.time = onlineTemplateDate;
            timeTable.tname = "time";
        } else {
            timeTable.time = onlineTemplateDate;
        }
        database.saveTimeTable(timeTable);
    }


    private StringBuilder readLocalTemplate() {
        StringBuilder builder = new StringBuilder();
        try {
            // Lines are joined without separators, which is harmless for JSON. On IOException the
            // stack trace is printed and whatever was read so far is returned.
            BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open( "localTemplate.json")));
            String line = "";
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder;
    }

    private void showSharePopup(ImgInfo imgInfo) {

            // The popup and its views are created on the first call only; later calls reuse them,
            // so the resets below are what clear state left from the previous show.
            if (popupWindow == null) {
                View popupView;
                int width;
                if (AppUtils.isTablet( getActivity() )) {
                    popupView = LayoutInflater.from( getActivity() ).inflate( R.layout.dialog_share_pad, null );
                    // The card is square and its side depends on screen size; for example, if
                    // getScreenWidth returns 1080 and dpToPx returns 276 on a phone, the card is
                    // 804 by 804.
                    width = AppUtils.getScreenWidth( this.activity ) - AppUtils.dpToPx( this.activity, 464.0f );
                } else {
                    popupView = LayoutInflater.from( getActivity() ).inflate( R.layout.dialog_share, null );
                    width = AppUtils.getScreenWidth( this.activity ) - AppUtils.dpToPx( this.activity, 92.0f );
                }

                popupWindow = new PopupWindow( popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                popupWindow.setClippingEnabled( false );
                popupWindow.setAnimationStyle( R.style.anim_popupWindow );
                popupView.findViewById( R.id.id_card ).getLayoutParams().width = width;
                popupView.findViewById( R.id.id_card ).getLayoutParams().height = width;

                videoLayout = popupView.findViewById( R.id.id_video_layout );
                dismissButton = popupView.findViewById( R.id.id_pop_dismiss );
                freeBadge = popupView.findViewById( R.id.id_is_free );
                cardImage = popupView.findViewById( R.id.id_img );
                videoLoadingBar = popupView.findViewById( R.id.id_template_video_loading_pb );
                videoButton = popupView.findViewById( R.id.id_video_bt );


                dismissButton.setOnClickListener( this );
                videoLayout.setOnClickListener( this );
                videoLayoutContainer = popupView.findViewById(R.id.id_video_layout_ll);
            }
        // Undoes showVideoLoading from an earlier showing so the video button is visible again.
        videoButton.setVisibility( View.VISIBLE );
        videoLoadingBar.setVisibility( View.GONE );
        videoLayoutContainer.setVisibility( View.VISIBLE );
        dismissButton.setVisibility( View.VISIBLE );


        // Shows the badge exactly for the template types that onTemplateClick sends to this popup
        // for the same user type.
        if (userInfo != null && userInfo.getUserType() == 200) {
            if (imgInfo.saleType == NordeTixApplication.premiumSaleType) {
                freeBadge.setVisibility( View.VISIBLE );
            } else {
                freeBadge.setVisibility( View.GONE );
            }
        } else {
            if (imgInfo.saleType == NordeTixApplication.rewardSaleType) {
                freeBadge.setVisibility( View.VISIBLE );
            } else if (imgInfo.saleType == NordeTixApplication.premiumSaleType) {
                freeBadge.setVisibility( View.VISIBLE );
            } else {
                freeBadge.setVisibility( View.GONE );
            }

        }


        if (activity != null) {
            String dirPath = activity.getFilesDir().getAbsolutePath();
            File toPath = new File( dirPath + "/" + imgInfo.name );
            File cachePath = new File( dirPath + "/" + imgInfo.name );
            // The preview is loaded from the app files directory under the template name,
            // bypassing Glide's memory and disk caches so the current file contents are always
            // read. If the file is missing, cardImage keeps whatever image it showed last.
            if (imgInfo.isOffline == 0) {
                if (cachePath.exists()) {
                    Glide
                            .with( getActivity() )
                            .load( cachePath )
                            .skipMemoryCache( true)
                            .diskCacheStrategy( DiskCacheStrategy.NONE)
                            .into( cardImage );
                }
            } else if (imgInfo.isOffline == 1) {

                if (toPath.exists()) {
                    Glide
                            .with( getActivity() )
                            .load( toPath )
                            .skipMemoryCache( true )
                            .diskCacheStrategy( DiskCacheStrategy.NONE )
                            .into( cardImage);
                }
            }
            // The popup is only shown while the fragment holds an activity reference.
            popupWindow.showAtLocation( activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0 );
        }
    }

    private void checkPopup() {

        if (activity != null) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_pop_dismiss:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    // Closing via the button counts as not watching a video unless the video
                    // button was pressed during this showing.
                    updateWatchCount();

                }
                break;
            case R.id.id_video_layout:
                // The flag is set before the video starts so a later dismissal does not raise the
                // not-watched counter; onTemplateClick resets it for each new template.
                videoClicked = true;
                startVideo();
                showVideoLoading();
                break;
        }
    }

    private void showVideoLoading() {
        videoButton.setVisibility( View.GONE );
        videoLoadingBar.setVisibility( View.VISIBLE );
    }

    private boolean isVideoLoading() {
        // True only while the popup is on screen and has switched to its loading spinner after the
        // video button was pressed.
        return popupWindow != null && popupWindow.isShowing() &&
                videoLoadingBar != null && videoLoadingBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when it actually closed a showing popup, applying the same not-watched
     * counting as the dismiss button.
     */
    public boolean dismissPopupIfShowing() {
        boolean showing = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            updateWatchCount();
            showing = true;
        }
        return showing;
    }

    private void updateWatchCount() {
        if (database != null) {
            // The user info is re-read first so the increment starts from the stored count rather
            // than a stale in-memory copy.
            userInfo = database.getPainInfo();
        }
        if (userInfo != null && userInfo.getUserType() == 200 && !videoClicked) {
            userInfo.setNotWatchVideoCount(userInfo.getNotWatchVideoCount() + 1);
            // The condition means count >= the configured reward check. For example, with a check
            // of 3 and a stored count of 2, this dismissal makes the count 3, switches the user to
            // type 100 and saves. From then on onTemplateClick opens templates directly.
            if (userInfo.getNotWatchVideoCount() == PrefsConfig.getRewardCheck(activity) || userInfo.getNotWatchVideoCount() > PrefsConfig.getRewardCheck(activity)) {
                userInfo.setUserType(100);
                if (database != null) {
                    database.savePainInfo(userInfo);
                }
                reloadUserInfo();
                if (activity != null) {
                }
            } else {
                if (database != null) {
                    database.savePainInfo(userInfo);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only sets flags: it marks the fragment as loaded once it is visible and added, and
        // clears firstVisible on the first such call. No data is reloaded here.
        if (isVisibleToUser && !loadedFlag) {
            if(isAdded()) {
                loadedFlag = true;
                if (activity != null) {
                    if (!firstVisible) {
                    }
                    if (firstVisible) {
                        firstVisible = false;
                    }
                }
            }
        }
    }

    public void reloadDatabase() {
        // Creates the database lazily so this can be called before initViews has run.
        if (database == null) {
            database = new DatabaseManager(activity);
        }
        userInfo = database.getPainInfo();
        if (userInfo != null) {
        }
    }


    /**
     * A named TypeToken subclass keeps the generic List<SvgImg> type at runtime, which Gson needs
     * to build SvgImg elements instead of generic maps.
     */
    class SvgImgListToken extends TypeToken<List<SvgImg>> {
    }
}
