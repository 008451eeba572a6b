/*
 * Runs the folder list screen: a banner ad, a RecyclerView of folders with a native ad slot before
 * every fourth folder, and a popup menu for rating and sharing the app. Touches reach a
 * GestureDetector through the RecyclerView's item touch listener. A confirmed single tap goes to
 * onClick, which opens the folder in VideosFragment or, while the contextual action mode is
 * active, toggles its selection. A long press starts that action mode, whose menu deletes the
 * selected folders or shows their details. displayedFolders is the same list object the adapter
 * holds, so removals made through the adapter show in both, and a deletion ends by asking the host
 * activity to reload.
 */
package app.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.adapters.FolderAdapter;
import app.media.MediaEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.R;
import ultimate.video.player.Utils.FileDeleter;
import ultimate.video.player.Utils.FileSizeFormatter;
import ultimate.video.player.Utils.MyRecyclerView;

public class FolderFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {

    private View rootView;
    private GestureDetectorCompat gestureDetector;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Non-null only while the contextual action mode is active; toggleFolderSelection and onClick
     * rely on that.
     */
    private ActionMode actionMode;
    private MyRecyclerView recyclerView;
    private FolderAdapter folderAdapter;
    /**
     * Folder entries with no ad slots, in the activity's order.
     */
    private List<MediaEntry> allFolders = new ArrayList<>();
    /**
     * Folders with null ad slots inserted. The adapter holds this same list, and it is indexed by
     * adapter position.
     */
    private ArrayList<MediaEntry> displayedFolders = new ArrayList<>();
    private ImageView moreButton;
    private FrameLayout adContainer;
    /**
     * The banner is replaced in each onCreateView and destroyed in onDestroy.
     */
    private AdView adView;

    private AdSize buildAdSize() {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width to density-independent pixels; 1080 pixels at density 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        // Returns an anchored adaptive banner size for the full screen width in the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();

        // The size has to be set before loadAd is called.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector only watches. Returning false leaves scrolling and child touches to the
        // RecyclerView.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void toggleFolderSelection(int position) {
        // Expects actionMode to be non-null, since the mode's title is then set to the new count.
        folderAdapter.toggleSelection(position);
        actionMode.setTitle(getString(R.string.selected_count, folderAdapter.getSelectedCount()));
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Ascending adapter positions, captured when the menu item is clicked, before any dialog
        // opens.
        final List<Integer> selected = folderAdapter.getSelectedPositions();
        switch (item.getItemId()) {

            case R.id.menu_delete:
                final Dialog deleteDialog = new Dialog(getActivity());
                deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                deleteDialog.setContentView(R.layout.dialog_box_delete);
                deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Not cancelable, so the dialog closes only through its buttons.
                deleteDialog.setCancelable(false);
                deleteDialog.show();

                TextView message = (TextView) deleteDialog.findViewById(R.id.message);
                TextView title = (TextView) deleteDialog.findViewById(R.id.title_text);
                title.setText(getResources().getString(R.string.delete_folder));
                message.setText(getResources().getString(R.string.this_will_delete_folder));


                Button okBtn = (Button) deleteDialog.findViewById(R.id.btn_ok);
                Button cancelBtn = (Button) deleteDialog.findViewById(R.id.btn_cancel);
                // On confirming, this will delete these items permanently
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> foldersToDelete = new ArrayList<>();
                        // Walks from the highest position down, so each removal leaves the lower
                        // positions pointing at the same folders. With [1, 3] selected, removing 3
                        // first keeps entry 1 at index 1; removing 1 first would move the folder
                        // at 3 to index 2.
                        for (int i = selected.size() - 1; i >= 0; i--) {
                            int position = selected.get(i);
                            // The name is read before removeItem, which drops the entry from this
                            // same list. The getPath() value is what gets deleted, the same value
                            // passed as "folder_path" when a folder is opened.
                            foldersToDelete.add(displayedFolders.get(position).getPath());
                            folderAdapter.removeItem(position);
                        }
                        // Delete Folders asynchronously
                        DeleteFoldersTask deleteFoldersTask = new DeleteFoldersTask();
                        // The files are deleted off the main thread, after their rows have already
                        // left the list.
                        deleteFoldersTask.execute(foldersToDelete);
                        deleteDialog.dismiss();
                        // Ending the mode runs onDestroyActionMode, which clears the selection
                        // whose position keys no longer match the shifted rows.
                        mode.finish();
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });

                // Consumes the item; the mode stays open until OK finishes it or the user leaves
                // it.
                return true;

            case R.id.menu_details:

                final Dialog detailsDialog;
                Button btn_ok;

                // One folder gets a layout with its name, path, count and size; several get a
                // combined count and a summed size.
                if (folderAdapter.getSelectedCount() == 1) {
                    detailsDialog = new Dialog(getActivity());
                    detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    detailsDialog.setContentView(R.layout.dialog_box_details_folder);
                    detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    detailsDialog.setCancelable(false);
                    detailsDialog.show();

                    TextView folder_name = detailsDialog.findViewById(R.id.folder_name);
                    TextView folder_path = detailsDialog.findViewById(R.id.folder_path);
                    TextView total_videos = detailsDialog.findViewById(R.id.total_videos);
                    TextView size = detailsDialog.findViewById(R.id.size);

                    btn_ok = detailsDialog.findViewById(R.id.btn_ok);

                    // With exactly one selected position, the loop runs once.
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        int position = selected.get(i);
                        folder_name.setText(displayedFolders.get(position).getName());
                        folder_path.setText(displayedFolders.get(position).getPath());
                        // Locale.US keeps the digits as ASCII whatever the device locale is.
                        total_videos.setText(String.format(Locale.US, "%d", displayedFolders.get(position).getHitCount()));
                        size.setText(FileSizeFormatter.formatSize(displayedFolders.get(position).getTotalBytes(), false));
                    }
                } else {
                    detailsDialog = new Dialog(getActivity());
                    detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    detailsDialog.setContentView(R.layout.dialog_box_details_multiple_folder);
                    detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    detailsDialog.setCancelable(false);
                    detailsDialog.show();

                    TextView total_selected, video_size;
                    total_selected = detailsDialog.findViewById(R.id.total_selected);
                    video_size = detailsDialog.findViewById(R.id.video_size);
                    btn_ok = detailsDialog.findViewById(R.id.btn_ok);

                    long totalBytes = 0;
                    total_selected.setText("" + folderAdapter.getSelectedCount());
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        int position = selected.get(i);
                        // Sums bytes across the folders; folders of 2,000,000 and 3,000,000 bytes
                        // give 5,000,000 before formatting.
                        totalBytes += displayedFolders.get(position).getTotalBytes();
                    }
                    video_size.setText(FileSizeFormatter.formatSize(totalBytes, false));
                }

                // The same OK handler serves whichever details layout was shown.
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                    }
                });
                return false;

        }
        return false;
    }

    @Override
    public void onClick(View v) {


        // A tap between rows gives a null view. Without isAdded, the code below would have no
        // activity to use.
        if (!isAdded() || v == null) {
            return;
        }
        // Taps on ad rows are ignored.
        if (v.getId() == R.id.my_template) {
            return;
        } else if (v.getId() == R.id.folder_item) {
            try {
                // The touched row's adapter position, which is also its index in displayedFolders.
                int position = recyclerView.getChildAdapterPosition(v);
                if (actionMode != null) {
                    toggleFolderSelection(position);
                    // Deselecting the last row ends the mode, which clears the selection.
                    if (folderAdapter.getSelectedCount() == 0) {
                        actionMode.finish();
                    }
                    return;
                }
                Bundle args = new Bundle();
                // The target fragment receives the folder path and name as its arguments.
                args.putString("folder_path", displayedFolders.get(position).getPath());
                args.putString("folder_name", displayedFolders.get(position).getName());
                Fragment videosFragment = new VideosFragment();
                videosFragment.setArguments(args);
                fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces the frame's content and adds the transaction to the back stack, so Back
                // returns to this list.
                fragmentManager.beginTransaction().replace(R.id.frame, videosFragment, "Home_Activity")
                        .addToBackStack("Home_Activity").commit();

            } catch (Exception e) {
                // Any failure while opening, such as an index that no longer exists, is only
                // logged.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the mode start with the folder contextual menu.
        mode.getMenuInflater().inflate(R.menu.menu_cab_folders, menu);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        context = getActivity();

        adContainer = (FrameLayout) rootView.findViewById(R.id.ad_view_container);
        // A view recreated from the back stack replaces the banner, so the old one is destroyed.
        if (adView != null) {
            // Destroys the banner from the previous view before a new one is created.
            adView.destroy();
        }
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.admob_banner_1));
        adContainer.addView(adView);
        loadBannerAd();

        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.rv_folders);
        moreButton = (ImageView) rootView.findViewById(R.id.img_more);

        // allFolders is the activity's static list itself.
        allFolders = Fragment_Loader_Activity.entries;
        // Rebuilt on each view creation, so ad slots do not pile up when the view is recreated.
        displayedFolders = new ArrayList<>();

        for (int i = 0; i < allFolders.size(); i++) {
            // A null goes before folder 4, folder 8 and so on: folders 0-3, ad, 4-7, ad, 8. Five
            // folders give six rows, and exactly four give no ad.
            if (i != 0 && i % 4 == 0) {
                //add null at the positions where we have to show ads
                displayedFolders.add(null);
            }
            displayedFolders.add(allFolders.get(i));
        }

        //passing to adapter
        folderAdapter = new FolderAdapter(context, displayedFolders);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(getActivity(), moreButton);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.activity_main_drawer, popup.getMenu());
                //adding click listener

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.nav_rate) {
                            try {
                                // Tries the store app first. Without one,
                                // ActivityNotFoundException falls back to the store web page.
                                Intent rateapp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
                                rateapp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(rateapp);

                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                            }
                            return true;
                        }

                        if (item.getItemId() == R.id.nav_share) {
                            try {
                                // Shares plain text through the system chooser; any failure is
                                // only logged.
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                                String sAux = "\nLet's Play All Format Video in HD Quality..\n\n";
                                sAux = sAux + "https://play.google.com/store/apps/details?id=" + "ultimate.video.player" + "\n\n";
                                i.putExtra(Intent.EXTRA_TEXT, sAux);
                                startActivity(Intent.createChooser(i, "choose one"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }

                        // Any other item is also reported as handled.
                        return true;
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The RecyclerView's own size does not depend on its content, so item changes skip a full
        // layout pass.
        recyclerView.setHasFixedSize(true);

        //setting adapter to recyclerView
        recyclerView.setAdapter(folderAdapter);
        // Every touch passes through onInterceptTouchEvent into the gesture detector.
        recyclerView.addOnItemTouchListener(this);

        // GestureListener turns the raw events into long presses and confirmed single taps.
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner when the fragment itself is destroyed.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode lets the next long press start a new mode, and clearing the
        // selection removes all highlights.
        actionMode = null;
        folderAdapter.clearSelection();
    }

    @Override
    public void onPause() {
        if (actionMode != null) {
            // Finishing on pause drops the selection, so it does not persist while the screen is
            // away.
            actionMode.finish();
        }
        if (adView != null) {
            // The banner is paused and resumed along with the fragment.
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false leaves the menu unchanged.
        return false;
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();

    }

    //region superclass Gesture Listener
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            // The row under the press, or null between rows.
            View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press while a mode is already active does nothing.
            if (actionMode == null && v != null) {

                if (v.getId() == R.id.my_template) {
                    return;
                }
                // The mode must exist before the toggle, because toggleFolderSelection sets its
                // title.
                actionMode = getActivity().startActionMode(FolderFragment.this);
                toggleFolderSelection(recyclerView.getChildAdapterPosition(v));

                super.onLongPress(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector calls this only once it knows the tap is not the start of a double tap,
            // so onClick sees single taps only.
            onClick(recyclerView.findChildViewUnder(e.getX(), e.getY()));
            return super.onSingleTapConfirmed(e);
        }
    }
    //endregion superclass Gesture Listener

    //region AsyncTasks

    /**
     * Async Task for deleting Folders
     */
    public class DeleteFoldersTask extends AsyncTask<List<String>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(List<String>... params) {
            // Runs on the background thread with the folder paths collected in the OK handler.
            FileDeleter fileDeleter = new FileDeleter(getActivity());
            fileDeleter.deleteFiles(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // getActivity is null once the fragment is detached, in which case no reload happens.
            Fragment_Loader_Activity activity = (Fragment_Loader_Activity) getActivity();
            if (activity != null) {
                // Asks the host activity to reload now that the files are gone.
                activity.loadVideos(true);
            }
            super.onPostExecute(aVoid);
        }
    }

    //endregion AsyncTasks

}
