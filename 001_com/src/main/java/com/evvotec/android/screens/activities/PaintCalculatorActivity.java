/*
 * Loads the paint calculator's data from a web service in the background, then adds the first
 * calculator screen. The activity also acts as the IPaintCalculator that those screens query for
 * the model and the current category choices. The chosen main category object and sub-category ID
 * are kept here, and getAvailableProducts filters the loaded products by both. Until the load
 * finishes, the model is null and the product list is empty.
 */
package com.evvotec.android.screens.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.dialogs.FullscreenDialogFragment;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.paintCalculator.IPaintCalculator;
import com.evvotec.android.screens.paintCalculator.WherePaintCalculatorFragment;
import com.evvotec.android.webservice.WebServiceManager;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorModel;
import com.evvotec.android.webservice.responseBean.calculator.Product;

import java.util.ArrayList;
import java.util.List;

public class PaintCalculatorActivity extends BaseActivity implements IPaintCalculator {

    /**
     * Null until a screen picks one; isSelectedInterior treats null as interior.
     */
    private CalculatorCategory selectedMainCategory = null;
    /**
     * Sub-category ID used by getAvailableProducts; it is 0 until a screen sets it.
     */
    private int selectedSubCategory = 0;

    private CalculatorModel mCalculatorModel;
    /**
     * Kept so the AsyncTask can pass the activity to the fragment factory.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts on every creation, and the first fragment is added only after a model
        // arrives.
        activity = this;
        //loads Calculator Model
        new LoadCalculatorModel().execute();
    }

    @Override
    public CalculatorModel getCalculatorModel() {
        return mCalculatorModel;
    }

    @Override
    public void setSelectedMainCategory(CalculatorCategory category) {
        this.selectedMainCategory = category;
    }

    @Override
    public CalculatorCategory getSelectedMainCategory() {
        return selectedMainCategory;
    }

    @Override
    public void setSelectedSubCategory(int subCategoryId) {
        this.selectedSubCategory = subCategoryId;
    }

    /**
     * A product qualifies only when its main IDs contain the selected main category's ID and its
     * sub IDs contain the selected sub-category. For example, with main 1 and sub 5 chosen, a
     * product listing main [1, 2] and sub [5] is kept, while one listing sub [3] is dropped. Once
     * the model is loaded, selectedMainCategory must be set before this is called.
     */
    @Override
    public List<Product> getAvailableProducts() {
        List<Product> availableProducts = new ArrayList<>();
        if (mCalculatorModel != null) {
            List<Product> products = mCalculatorModel.getProducts();

            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (product.getMainCategoryIds().contains(selectedMainCategory.getCategoryId()) && product.getSubCategoryIds().contains(selectedSubCategory)) {
                    availableProducts.add(product);
                }
            }
        }

        return availableProducts;
    }

    /**
     * Shows a progress bar and fetches the model off the main thread from the base URL plus the
     * app ID. Back on the main thread it stores the model and adds the first fragment, or shows a
     * toast if the result is null. The progress bar is hidden in both cases.
     */
    private class LoadCalculatorModel extends AsyncTask<Void, Void, CalculatorModel> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(PaintCalculatorActivity.this, false);
        }

        @Override
        protected CalculatorModel doInBackground(Void... params) {
            String calculatorUrl = getString(R.string.api_calls_base_url) + "calculator?appId=" + WhiteLabelApplication.getInstance().getAppId();
            return WebServiceManager.getInstance(PaintCalculatorActivity.this).getCalculatorResponse(calculatorUrl);
        }

        @Override
        protected void onPostExecute(CalculatorModel calculatorModel) {
            super.onPostExecute(calculatorModel);

            if (calculatorModel != null) {
                PaintCalculatorActivity.this.mCalculatorModel = calculatorModel;
                addFragment(WherePaintCalculatorFragment.create(activity, getApplicationContext()), false, false);
            } else {
                Toast.makeText(PaintCalculatorActivity.this, R.string.alert_calculator_model_not_loaded, Toast.LENGTH_LONG).show();
            }

            CustomProgressbar.hideProgressBar();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.paint_calculator, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.info) {
            FullscreenDialogFragment infoFragment = InfoDialogFragment.create(getString(R.string.paint_calculator_info_title), "paint_calculator");
            showFullScreenDialog(infoFragment);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isSelectedInterior() {
        // True when no main category is chosen yet or when the chosen one has ID 1.
        return selectedMainCategory == null || selectedMainCategory.getCategoryId() == 1;
    }

}
