/*
 * Builds ViewPager pages that each show a premasked image. For every position it takes a source
 * image URL and a mask URL from two parallel lists, makes sure both files are in the cache
 * directory, and has ColorReplace.preMasked write a recolored result into the files directory.
 * Page views and their task are kept in premaskedList, so a page that is destroyed and later
 * re-instantiated reuses its view and task. All work runs on a single background thread in queue
 * order. Each task reports back on the UI thread, which swaps the page's progress view for the
 * decoded result or shows an error text.
 */
package com.evvotec.android.screens.premask.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.viewpagerindicator.IconPagerAdapter;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.customviews.CustomImageView;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.screens.premask.ImpressionsFragment;
import com.evvotec.android.utils.AppConstant;
import com.evvotec.android.utils.ColorReplace;
import com.evvotec.android.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Pager Adapter loads Premasked Image.
 */
public class ImpressionsPagerAdapter extends PagerAdapter implements IconPagerAdapter, CustomImageView.OnImageViewListener {


    /**
     * Indexed by pager position; positions whose page has not been built yet hold null, so index
     * and pager position stay aligned.
     */
    public ArrayList<PremaskedDetails> premaskedList = new ArrayList<>();
    private ImpressionsFragment mImpressionsFragment;
    private ArrayList<String> url1, url2;
    private ThreadPoolExecutor executor;

    /**
     * Instantiates a new Impressions pager adapter.
     *
     * @param mImpressionsFragment the impressions fragment
     * @param url1                 the url 1
     * @param url2                 the url 2
     */
    public ImpressionsPagerAdapter(ImpressionsFragment mImpressionsFragment, ArrayList<String> url1, ArrayList<String> url2) {
        this.mImpressionsFragment = mImpressionsFragment;
        this.url1 = url1;
        this.url2 = url2;
        // A single worker thread with a bounded queue processes pages one at a time, in the order
        // instantiateItem queues them. At most 200 tasks can wait; once the queue is full, execute
        // rejects further tasks with RejectedExecutionException.
        BlockingQueue<Runnable> workQueues = new ArrayBlockingQueue<Runnable>(200);
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, workQueues);
        // Lets the only thread end after 10 seconds idle, so the adapter holds no thread while
        // nothing is queued; the next execute starts a new one.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public int getCount() {
        // The page count comes from url1 alone, so url2 must have an entry at every index url1
        // has, because both are read with the same position.
        return url1.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as the key, so comparing identity is
        // enough.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup vg, int position, Object view) {
        ((ViewPager) vg).removeView((LinearLayout) view);
        // Skips positions that were never built (list too short or a null slot). Clearing the
        // bitmap drops the page's image. remove takes the task out of the queue only if it has not
        // started yet; a running task still finishes and posts its result to this detached view.
        if (premaskedList.size() > position && premaskedList.get(position) != null) {
            premaskedList.get(position).customImageView.setImageBitmap(null);
            executor.remove(premaskedList.get(position).runnable);

        }
    }

    @Override
    public Object instantiateItem(ViewGroup vg, int position) {
        View convertedView;
        // A page is built fresh the first time its position is seen; after that, the stored
        // PremaskedDetails supplies the view and the task.
        if (premaskedList.size() <= position || premaskedList.get(position) == null) {
            convertedView = View.inflate(mImpressionsFragment.getActivity(), R.layout.inspiration_pager_view, null);

            PremaskedDetails premaskedDetails = new PremaskedDetails();
            ImageView customImageView = (ImageView) convertedView.findViewById(R.id.inspiration_image_view);
            View progressView = convertedView.findViewById(R.id.inspiration_page_loading_view);
            premaskedDetails.convertedView = convertedView;
            premaskedDetails.customImageView = customImageView;
            premaskedDetails.progressView = progressView;

            // Downloaded sources go under the cache directory and results under the files
            // directory; mkdirs creates any missing folders so later writes into them have
            // somewhere to land.
            String preVideFileDownloadPath = WhiteLabelApplication.getInstance().getCacheDir() + "/" + AppConstant.PREMASKED_ORIGINAL_IMAGE_PATH;
            String outputDownloadPath = WhiteLabelApplication.getInstance().getFilesDir() + "/" + AppConstant.PREMASKED_RESULT_IMAGE_PATH;
            File fileDownloadPre = new File(preVideFileDownloadPath);
            if (!fileDownloadPre.exists()) {
                fileDownloadPre.mkdirs();
            }
            File fileDownloadOutput = new File(outputDownloadPath);
            if (!fileDownloadOutput.exists()) {
                fileDownloadOutput.mkdirs();
            }

            // The local file name is the last path segment of the URL. For a URL ending in
            // img/wall.jpg, the source is stored as wall.jpg in the originals folder and the
            // result as result_wall.jpg in the results folder. Two URLs ending in the same name
            // share one cached file.
            String[] pathResource = url1.get(position).split("/");
            String pathFileResource = preVideFileDownloadPath + "/" + pathResource[pathResource.length - 1];
            File fileResource = new File(pathFileResource);

            String[] pathMask = url2.get(position).split("/");
            String pathFileMask = preVideFileDownloadPath + "/" + pathMask[pathMask.length - 1];

            // Stores each file as a URL followed by its local path, source first and mask second;
            // doInBackground walks them two at a time and reads indexes 1 and 3 as the source and
            // mask paths.
            ArrayList<String> pathFileArrayListWithName = new ArrayList<>();
            pathFileArrayListWithName.add(url1.get(position));
            pathFileArrayListWithName.add(pathFileResource);
            pathFileArrayListWithName.add(url2.get(position));
            pathFileArrayListWithName.add(pathFileMask);

            premaskedDetails.downloadURLsWithName = pathFileArrayListWithName;
            premaskedDetails.outputFileName = outputDownloadPath + "/result_" + fileResource.getName();

            // Pads with nulls so the list index equals the pager position. With size 1 and
            // position 3, three nulls are added and then slot 3 is filled.
            while (premaskedList.size() <= position) {
                premaskedList.add(null);
            }
            premaskedList.set(position, premaskedDetails);

            // The page starts in its loading state; premaskedProcessCompleted reverses these two
            // visibilities.
            progressView.setVisibility(View.VISIBLE);
            customImageView.setVisibility(View.GONE);


            setProgressText(progressView, "");

            premaskedDetails.runnable = new PremaskImageDownload(ImpressionsPagerAdapter.this, premaskedDetails);
            executor.execute(premaskedDetails.runnable);
        } else {
            PremaskedDetails premaskedDetails = premaskedList.get(position);

            setProgressText(premaskedDetails.progressView, "");
            convertedView = premaskedDetails.convertedView;
            premaskedDetails.progressView.setVisibility(View.VISIBLE);
            premaskedDetails.customImageView.setVisibility(View.GONE);


            // Queues the same stored task again, so a returning page repeats the file check and
            // the recolor; files already on disk are not fetched again.
            executor.execute(premaskedDetails.runnable);
        }
        try {
            // A View can have only one parent, and addView throws IllegalStateException if it
            // still has one, so a reused view is first detached from its old container.
            ViewGroup parent = (ViewGroup) convertedView.getParent();
            if (parent != null)
                parent.removeView(convertedView);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        vg.addView(convertedView, 0);
        return convertedView;
    }

    private void setProgressText(View progressView, String text) {
        CustomTextView progressTextView = (CustomTextView) progressView.findViewById(R.id.progress_text_view);
        progressTextView.setTextColor(Color.BLACK);
        progressTextView.setText(text);
    }

    /**
     * Runs on the UI thread. The progress view is hidden before decoding, so if decoding the
     * result file throws, the exception is recorded and the page shows the image view without a
     * new bitmap.
     */
    private void premaskedProcessCompleted(PremaskedDetails premaskedDetails) {

        try {
            premaskedDetails.progressView.setVisibility(View.GONE);
            premaskedDetails.customImageView.setVisibility(View.VISIBLE);
            premaskedDetails.customImageView.setImageBitmap(CommonUtils.decodeUri(premaskedDetails.customImageView.getContext(), premaskedDetails.outputFileName));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void premaskedProcessInterruptedDueToInternet(PremaskedDetails premaskedDetails) {
        // Leaves the progress view visible and fills its empty text with an error message; the
        // image stays hidden.
        setProgressText(premaskedDetails.progressView, mImpressionsFragment.getString(R.string.premasked_image_interrupted_internet));
    }

    private void premaskedProcessInterruptedDueToImageIssue(PremaskedDetails premaskedDetails) {
        setProgressText(premaskedDetails.progressView, mImpressionsFragment.getString(R.string.premasked_image_interrupted_currupted_image));
    }

    @Override
    public int getIconResId(int index) {
        // Every index gets the same indicator icon.
        return R.drawable.selector_ic_page_indicator;
    }

    @Override
    public void onImageLoadingCompleted(int id, Drawable imageDrawable) {
    }

    /**
     * Model Class for Premasked Details hold values
     */
    public class PremaskedDetails {
        View convertedView;
        ImageView customImageView;
        public String outputFileName;
        /**
         * Holds four entries in order: source URL, source path, mask URL, mask path.
         */
        ArrayList<String> downloadURLsWithName = new ArrayList<>();
        View progressView;
        /**
         * The PremaskImageDownload built for this page, kept so destroyItem can take it off the
         * queue and instantiateItem can queue it again.
         */
        Runnable runnable;
    }

    private class PremaskImageDownload implements Runnable {


        PremaskedDetails premaskedDetails;
        ImpressionsPagerAdapter mAdapter;

        PremaskImageDownload(ImpressionsPagerAdapter mAdapter, PremaskedDetails premaskedDetails) {
            this.premaskedDetails = premaskedDetails;
            this.mAdapter = mAdapter;
        }

        /**
         * Runs on the executor thread. For each URL and path pair whose file is missing, it asks
         * FileCache.getFile for the URL. On the first exception it deletes whatever exists at that
         * path, posts the internet error to the page and returns without recoloring.
         */
        protected void doInBackground() {

            if (this.premaskedDetails != null) {
                ArrayList<String> pathFileArrayListWithName = premaskedDetails.downloadURLsWithName;
                // i advances by 2 and i + 1 is read on every pass, so the list must have an even
                // size.
                for (int i = 0; i < pathFileArrayListWithName.size(); i += 2) {
                    String urlName = pathFileArrayListWithName.get(i);
                    String pathName = pathFileArrayListWithName.get(i + 1);

                    File fileResource = new File(pathName);
                    if (!fileResource.exists()) { //check whether file already exist or not
                        //download the file
                        try {
                            FileCache.getFile(urlName);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.i("SpaApp", "ImpressionsPagerAdapter PremaskImageDownload Exception " + e, e);
                            if (fileResource.exists()) {
                                fileResource.delete();
                            }
                            // Views may only be changed on the main thread, so updates are posted
                            // with runOnUiThread; if the fragment has no activity, the update is
                            // dropped.
                            if (mImpressionsFragment != null)
                                if (mImpressionsFragment.getActivity() != null)
                                    mImpressionsFragment.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.premaskedProcessInterruptedDueToInternet(premaskedDetails);
                                        }
                                    });
                            return;
                        }
                    }
                }
                try {
                    // The colour comes from the fragment's colour picker when the task runs, not
                    // when the page was built, so a queued page uses whatever colour is chosen at
                    // that moment.
                    ColorReplace.preMasked(premaskedDetails.customImageView.getContext(), pathFileArrayListWithName.get(1), pathFileArrayListWithName.get(3), premaskedDetails.outputFileName, mImpressionsFragment.getController().getColorPicker().color_value);


                    if (mImpressionsFragment != null)
                        if (mImpressionsFragment.getActivity() != null)
                            mImpressionsFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.premaskedProcessCompleted(premaskedDetails);

                                }
                            });

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.i("SpaApp", "ImpressionsPagerAdapter PremaskImageDownload ColorReplace.preMasked Exception " + ex, ex);
                    if (mImpressionsFragment != null)
                        if (mImpressionsFragment.getActivity() != null)
                            mImpressionsFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.premaskedProcessInterruptedDueToImageIssue(premaskedDetails);
                                }
                            });
                } catch (Error er) {
                    // Catching Error as well as Exception means failures such as OutOfMemoryError
                    // while processing an image also end in the image-issue message, instead of
                    // escaping from run.
                    FirebaseCrashlytics.getInstance().recordException(er);
                    Log.i("SpaApp", "ImpressionsPagerAdapter PremaskImageDownload ColorReplace.preMasked Error " + er, er);
                    if (mImpressionsFragment != null)
                        if (mImpressionsFragment.getActivity() != null)
                            mImpressionsFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.premaskedProcessInterruptedDueToImageIssue(premaskedDetails);
                                }
                            });
                }
            }


        }

        @Override
        public void run() {
            // Does the whole job synchronously on the executor thread; nothing here is an
            // AsyncTask.
            doInBackground();
        }
    }
}
