/*
 * Turns remote JSON into the app's model objects and sends form requests to the server. The
 * inspiration, product catalog and calculator readers share one pattern: FileCache is asked to
 * fetch the URL into a fixed local JSON file, and that file is read back as a string. Gson then
 * builds a tree, which is walked into beans. A failure in reading or in the outer parse is
 * recorded to Crashlytics, logged and returned as null. The remaining methods build name/value
 * pairs, hand them to the shared WebService instance and return its text, either as received or
 * swapped for a message. Each getInstance call makes a fresh manager around the context given.
 */
package com.evvotec.android.webservice;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.cache.CalculatorCacheDownloader;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.cache.InspirationCacheDownloader;
import com.evvotec.android.cache.ProductCacheDownloader;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.ContextHolder;
import com.evvotec.android.webservice.responseBean.CategoriesData;
import com.evvotec.android.webservice.responseBean.ColorData;
import com.evvotec.android.webservice.responseBean.ImagesData;
import com.evvotec.android.webservice.responseBean.InspirationResponse;
import com.evvotec.android.webservice.responseBean.Masks;
import com.evvotec.android.webservice.responseBean.MasksData;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorModel;
import com.evvotec.android.webservice.responseBean.calculator.Product;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCategory;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class WebServiceManager methods which accesses webservice.
 *
 */
public class WebServiceManager {

    /**
     * Used only for resource string lookups in getProductCatalogResponse; sendFeedBack resolves
     * its strings through ContextHolder instead.
     */
    private Context mContext;

    /**
     * Obtained once per manager from WebService.getInstance; the demo, feedback, login, register,
     * reset and order calls all go through it.
     */
    private WebService ws;

    /**
     * Private constructor.
     */
    private WebServiceManager(Context context) {
        ws = WebService.getInstance(context);
        mContext = context;
    }

    /**
     * Creates a new WebServiceManager.
     *
     * @return a new instance of WebServiceManager
     */
    public static WebServiceManager getInstance(Context context) {
        // Nothing is cached here: every call builds a new manager, and that manager holds a
        // reference to the given context for as long as it lives.
        return new WebServiceManager(context);
    }

    /**
     * Gets the inspiration response.
     *
     * @return the inspiration response
     */
    public InspirationResponse getInspirationResponse(String inspirationUrl) {
        String result = null;
        try {
            // The call order matters: FileCache first brings the URL into the file named by
            // InspirationCacheDownloader.JSONFILE, and the text parsed below is read from that
            // file rather than taken from any response object.
            FileCache.getFile(inspirationUrl, InspirationCacheDownloader.JSONFILE);
            result = FileCache.getStringFromFile(InspirationCacheDownloader.JSONFILE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getInspirationResponse Exception 1 " + e, e);
            return null;
        }
        // A null read is reported the same way as a parse failure, so callers cannot tell the two
        // apart.
        if (result == null) {
            return null;
        }
        InspirationResponse inspirationResponse = new InspirationResponse();
        try {
            JsonParser parser = new JsonParser();
            // The root must be a JSON object holding an "inspiration" object and a "premasked"
            // object; an array root fails the cast, and a missing key makes getAsJsonObject return
            // null so the next call throws, both landing in the outer catch.
            JsonObject jsonTree = (JsonObject) parser.parse(result);
            JsonObject inspirationElement = jsonTree.getAsJsonObject("inspiration");
            // LinkedHashMap keeps the categories in JSON key order, which is the order callers get
            // when they iterate.
            inspirationResponse.categories = new LinkedHashMap<String, CategoriesData>();
            Set<Entry<String, JsonElement>> inspirationEntries = inspirationElement.entrySet();
            CategoriesData currentCategory;
            ImagesData currentImage;
            ColorData currentColor;
            Entry<String, JsonElement> inspirationEntry;
            Iterator<Entry<String, JsonElement>> keyEntry = inspirationEntries.iterator();
            Set<Entry<String, JsonElement>> images;
            Iterator<Entry<String, JsonElement>> imageIterator;
            Entry<String, JsonElement> inspirationImagesEntry;
            while (keyEntry.hasNext()) {
                currentCategory = new CategoriesData();
                currentCategory.images = new LinkedHashMap<String, ImagesData>();
                inspirationEntry = keyEntry.next();
                // Each category value must be an object with an "images" object whose entries each
                // carry a "url" string; if any of these is missing, the whole response is dropped.
                JsonObject categoryJsonElement = inspirationElement.getAsJsonObject(inspirationEntry.getKey());
                // The category is put into the map before its images are filled, so the map entry
                // and currentCategory are the same object being populated.
                inspirationResponse.categories.put(inspirationEntry.getKey(), currentCategory);
                images = categoryJsonElement.getAsJsonObject("images").entrySet();
                imageIterator = images.iterator();
                while (imageIterator.hasNext()) {
                    currentImage = new ImagesData();
                    inspirationImagesEntry = imageIterator.next();
                    currentCategory.images.put(inspirationImagesEntry.getKey(), currentImage);
                    JsonObject imageJsonElement = inspirationImagesEntry.getValue().getAsJsonObject();
                    currentImage.url = imageJsonElement.get("url").getAsString();
                    // category takes the image's own key, not the enclosing category key: for
                    // {"kitchen":{"images":{"img1":{...}}}} it becomes "img1".
                    currentImage.category = inspirationImagesEntry.getKey();
                    // colors is optional; without it this method never assigns
                    // currentImage.colors.
                    if (imageJsonElement.has("colors")) {
                        currentImage.colors = new LinkedHashMap<String, ColorData>();
                        JsonObject colors = imageJsonElement.getAsJsonObject("colors");
                        Set<Entry<String, JsonElement>> colorSet = colors.entrySet();
                        Iterator<Entry<String, JsonElement>> colorsIt = colorSet.iterator();
                        Entry<String, JsonElement> colorEntry;
                        JsonObject colorsJsonElement;
                        while (colorsIt.hasNext()) {
                            currentColor = new ColorData();
                            colorEntry = colorsIt.next();
                            String colorName = colorEntry.getKey();
                            // The color is put in before its fields are read so the catch below
                            // can remove it by name; a color that is not an object, or lacks
                            // colorRGB or colorName, is dropped while its image and the other
                            // colors survive.
                            currentImage.colors.put(colorName, currentColor);
                            try {
                                colorsJsonElement = colorEntry.getValue().getAsJsonObject();
                                currentColor.color = colorsJsonElement.get("colorRGB").getAsString();
                                currentColor.colorName = colorsJsonElement.get("colorName").getAsString();
                            } catch (Exception e) {
                                // This is the only catch here that swallows an error and carries
                                // on; the exception is still reported before the entry is removed.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // Drop colors that lack valid data
                                currentImage.colors.remove(colorName);
                            }
                        }
                    }
                }
            }

            JsonObject premaskedElement = jsonTree.getAsJsonObject("premasked");
            inspirationResponse.premasked = new LinkedHashMap<String, Map<String, Masks[]>>();
            Set<Entry<String, JsonElement>> premaskedEntries = premaskedElement.entrySet();
            Entry<String, JsonElement> premaskedEntry;
            Iterator<Entry<String, JsonElement>> premaskedKeyEntry = premaskedEntries.iterator();
            Map<String, Masks[]> currentPremasked;
            while (premaskedKeyEntry.hasNext()) {
                premaskedEntry = premaskedKeyEntry.next();
                String premaskedName = premaskedEntry.getKey();
                // Each premasked value must be an object with an "images" array; the inner map
                // gets exactly one key, "images", so the sort loop below visits one list per
                // premasked entry.
                JsonObject premaskedJsonElement = premaskedElement.getAsJsonObject(premaskedName);
                currentPremasked = new LinkedHashMap<String, Masks[]>();
                inspirationResponse.premasked.put(premaskedName, currentPremasked);
                JsonArray premaskedArray = premaskedJsonElement.getAsJsonArray("images");
                // The array is sized to the JSON array and every slot is filled below; any bad
                // element aborts the whole response, so no null slots reach callers.
                Masks[] premaskedImages = new Masks[premaskedArray.size()];
                currentPremasked.put("images", premaskedImages);
                for (int mask = 0; mask < premaskedArray.size(); mask++) {
                    premaskedImages[mask] = new Masks();
                    JsonObject premaskedImageJson = premaskedArray.get(mask).getAsJsonObject();
                    premaskedImages[mask].filename = premaskedImageJson.get("filename").getAsString();
                    premaskedImages[mask].sortorder = premaskedImageJson.get("sortorder").getAsInt();
                    // Only the mask stored under key "1" of the "masks" object is read; other keys
                    // are ignored, and a missing "1" throws and voids the response.
                    premaskedImages[mask].masksData = new MasksData(premaskedImageJson.get("masks").getAsJsonObject()
                            .get("1").getAsString());
                }
            }
            // Sort each premasked image list by sortorder
            Iterator<String> premaskedIterator = inspirationResponse.premasked.keySet().iterator();
            String premaskedName;
            while (premaskedIterator.hasNext()) {
                premaskedName = premaskedIterator.next();
                currentPremasked = inspirationResponse.premasked.get(premaskedName);
                Iterator<String> imagesName = currentPremasked.keySet().iterator();
                String imageName;
                Masks[] premaskedList;
                while (imagesName.hasNext()) {
                    imageName = imagesName.next();
                    premaskedList = currentPremasked.get(imageName);
                    // The array is copied into a list, sorted there, and written back as a new
                    // array under the same key.
                    LinkedList<Masks> linkPremaskedList = new LinkedList<Masks>(Arrays.asList(premaskedList));
                    Collections.sort(linkPremaskedList, new Comparator<Masks>() {
                        @Override
                        public int compare(Masks lhs, Masks rhs) {
                            // Comparing with > and < avoids the int overflow that subtracting
                            // extreme sortorder values could cause; Collections.sort is stable, so
                            // sortorders 3,1,1 become 1,1,3 with the two 1s kept in their JSON
                            // order.
                            if (lhs.sortorder > rhs.sortorder) {
                                return 1;
                            }
                            if (lhs.sortorder < rhs.sortorder) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    premaskedList = linkPremaskedList.toArray(new Masks[0]);
                    // Replacing the value of an existing key does not change the map's structure,
                    // so the keySet iterator in use stays valid.
                    currentPremasked.put(imageName, premaskedList);
                }
            }

            // The keys are taken straight from the key set with no sort, so the rebuilt map below
            // keeps the JSON order of the premasked entries.
            LinkedList<String> sortList = new LinkedList<String>(inspirationResponse.premasked.keySet());

            Map<String, Map<String, Masks[]>> sortPremasked = new LinkedHashMap<String, Map<String, Masks[]>>();
            for (String s : sortList) {
                sortPremasked.put(s, inspirationResponse.premasked.get(s));
            }
            inspirationResponse.premasked = sortPremasked;
            return inspirationResponse;

        } catch (Exception e) {
            // This catch covers both sections: any structural mismatch in inspiration or premasked
            // discards everything parsed so far.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getInspirationResponse Exception 2 " + e, e);
            return null;
        }
    }

    public DemoCheckResponse getDemoCheckResponse(String urlSuffix) {
        // The cast relies on getBaseResponse returning a DemoCheckResponse, or null, when given
        // that class.
        return (DemoCheckResponse) ws.getBaseResponse(urlSuffix, DemoCheckResponse.class);
    }

    /**
     * Gets the product catalog response.
     *
     * @return the product catalog response
     */
    public ProductCatalog getProductCatalogResponse(String productCatalogUrl) {
        String result = null;
        try {
            // Same fetch-then-read order as the inspiration reader, using the file named by
            // ProductCacheDownloader.JSONFILE.
            FileCache.getFile(productCatalogUrl, ProductCacheDownloader.JSONFILE);
            result = FileCache.getStringFromFile(ProductCacheDownloader.JSONFILE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getProductCatalogResponse Exception 1 " + e, e);
            return null;
        }

        if (result == null) {
            return null;
        }
        // File text equal to the localized bad_connection or server_error string is treated as a
        // failed download and yields null before any parsing is tried.
        if (result.equals(mContext.getResources().getString(R.string.bad_connection))) {
            return null;
        } else if (result.equals(mContext.getResources().getString(R.string.server_error))) {
            return null;
        }
        ProductCatalog productCatalog = new ProductCatalog();
        List<ProductCategory> productCategories = new ArrayList<ProductCategory>();
        // The category list is attached before parsing, but any exception discards the whole
        // catalog, so callers never get one that is half filled.
        productCatalog.setProductCategories(productCategories);
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonTree = (JsonObject) parser.parse(result);
            // size() is called on the returned array without a check, so a null result is caught
            // below as a failure.
            JsonArray categories = CommonUtils.getJsonArrayFromJsonObject(jsonTree, "Categories");
            for (int i = 0; i < categories.size(); i++) {
                JsonObject category = categories.get(i).getAsJsonObject();
                ProductCategory productCategory = new ProductCategory();
                productCategory.setCategoryName(category.get("Name").getAsString());
                List<ProductDetail> detail = new ArrayList<ProductDetail>();
                productCategory.setProductDetails(detail);
                productCategories.add(productCategory);
                JsonArray products = category.getAsJsonArray("Products");
                for (int j = 0; j < products.size(); j++) {
                    JsonObject product = products.get(j).getAsJsonObject();
                    ProductDetail productDetail = new ProductDetail();
                    // Name, Description and url are required on every product; a missing key makes
                    // get return null, and the exception voids the whole catalog.
                    productDetail.setName(product.get("Name").getAsString());
                    productDetail.setDescription(product.get("Description").getAsString());
                    productDetail.setUrl(product.get("url").getAsString());
                    // Id is optional; without it setProductId is never called for that product.
                    if (product.has("Id")) {
                        productDetail.setProductId(product.get("Id").getAsInt());
                    }
                    detail.add(productDetail);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getProductCatalogResponse Exception 2 " + e, e);
            return null;
        }
        return productCatalog;
    }

    /**
     * Gets the calculator response.
     *
     * @return the calculator response
     */
    public CalculatorModel getCalculatorResponse(String calculatorUrl) {
        String result = null;
        try {
            // Same fetch-then-read order, using the file named by
            // CalculatorCacheDownloader.JSONFILE.
            FileCache.getFile(calculatorUrl, CalculatorCacheDownloader.JSONFILE);
            result = FileCache.getStringFromFile(CalculatorCacheDownloader.JSONFILE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getCalculatorResponse Exception 1 " + e, e);
            return null;
        }

        if (result == null) {
            return null;
        }
        try {
            CalculatorModel calculatorModel = new CalculatorModel();
            List<CalculatorCategory> mainCategories = new ArrayList<CalculatorCategory>();
            List<CalculatorCategory> subCategories = new ArrayList<CalculatorCategory>();
            List<Product> products = new ArrayList<Product>();
            // The three lists are attached to the model first and filled in place below.
            calculatorModel.setMainCategories(mainCategories);
            calculatorModel.setSubCategories(subCategories);
            calculatorModel.setProducts(products);

            JsonParser parser = new JsonParser();
            JsonObject jsonTree = (JsonObject) parser.parse(result);
            JsonArray mainCategoriesJsonArray = CommonUtils.getJsonArrayFromJsonObject(jsonTree, "MainCategories");
            // Each MainCategories element is an object whose keys are numeric ids:
            // {"3":{...},"7":{...}} yields categories 3 and 7, and Integer.valueOf throws on a key
            // that is not numeric.
            for (int i = 0; i < mainCategoriesJsonArray.size(); i++) {
                // The try is per array element: a bad key or a value that is not an object is
                // logged and skipped while the rest of the array still loads, though categories
                // already added from that same element remain.
                try {
                    Set<String> keys = mainCategoriesJsonArray.get(i).getAsJsonObject().keySet();
                    for (String key : keys) {
                        JsonObject elementJsonObject = mainCategoriesJsonArray.get(i).getAsJsonObject().get(key)
                                .getAsJsonObject();
                        mainCategories.add(new CalculatorCategory(Integer.valueOf(key), elementJsonObject));
                    }
                } catch (Exception e) {
                    Log.i("SpaApp", "getCalculatorResponse mainCategoriesArray " + i + " " + e, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // SubCategories follows the same per-element rules as MainCategories.
            JsonArray subCategoriesJsonArray = CommonUtils.getJsonArrayFromJsonObject(jsonTree, "SubCategories");
            for (int i = 0; i < subCategoriesJsonArray.size(); i++) {
                try {
                    Set<String> keys = subCategoriesJsonArray.get(i).getAsJsonObject().keySet();
                    for (String key : keys) {
                        JsonObject elementJsonObject = subCategoriesJsonArray.get(i).getAsJsonObject().get(key)
                                .getAsJsonObject();
                        subCategories.add(new CalculatorCategory(Integer.valueOf(key), elementJsonObject));
                    }
                } catch (Exception e) {
                    Log.i("SpaApp", "getCalculatorResponse subCategoriesArray " + i + " " + e, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            JsonArray productJsonArray = CommonUtils.getJsonArrayFromJsonObject(jsonTree, "Products");
            // Products have no per-item guard: one malformed product makes the outer catch return
            // null for the whole model.
            for (int i = 0; i < productJsonArray.size(); i++) {
                Product product = new Product();
                List<Integer> mainCategoryIds = new ArrayList<Integer>();
                List<Integer> subCategoryIds = new ArrayList<Integer>();
                List<Float> packSize = new ArrayList<Float>();
                JsonObject productJsonObject = productJsonArray.get(i).getAsJsonObject();
                String name = productJsonObject.get("Name").getAsString();
                String description = productJsonObject.get("Description").getAsString();
                // -1 marks a product that has no ProductId key.
                int productId = -1;
                if (productJsonObject.has("ProductId")) {
                    productId = productJsonObject.get("ProductId").getAsInt();
                }
                // MainCategory and SubCategory must be arrays of ints; the ids are stored as
                // given, without being looked up in the category lists.
                JsonArray mainCategoriesProduct = productJsonObject.get("MainCategory").getAsJsonArray();
                for (int j = 0; j < mainCategoriesProduct.size(); j++) {
                    mainCategoryIds.add(mainCategoriesProduct.get(j).getAsInt());
                }
                JsonArray subCategoriesProduct = productJsonObject.get("SubCategory").getAsJsonArray();
                for (int j = 0; j < subCategoriesProduct.size(); j++) {
                    subCategoryIds.add(subCategoriesProduct.get(j).getAsInt());
                }
                // Coverage is read as an int and PackSizes as floats, so [1, 2.5] becomes [1.0,
                // 2.5].
                int coverage = productJsonObject.get("Coverage").getAsInt();
                JsonArray packSizesProduct = productJsonObject.get("PackSizes").getAsJsonArray();
                for (int j = 0; j < packSizesProduct.size(); j++) {
                    packSize.add(packSizesProduct.get(j).getAsFloat());
                }
                String imageUrl = productJsonObject.get("ImageUrl").getAsString();
                String storeUrl = "";
                // A JSON null StoreUrl becomes an empty string; the key itself must be present,
                // because get returns null for a missing key and isJsonNull would then throw and
                // void the model.
                if (!productJsonObject.get("StoreUrl").isJsonNull()) {
                    storeUrl = productJsonObject.get("StoreUrl").getAsString();
                }
                product.setName(name);
                product.setDescription(description);
                product.setProductId(productId);
                product.setMainCategoryIds(mainCategoryIds);
                product.setSubCategoryIds(subCategoryIds);
                product.setCoverage(coverage);
                product.setPackSize(packSize);
                product.setImageUrl(imageUrl);
                product.setStoreUrl(storeUrl);
                products.add(product);
            }
            return calculatorModel;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "getCalculatorResponse Exception 2 " + e, e);
            return null;
        }
    }

    /**
     * Send feed back.
     *
     * @param email        the email
     * @param feedbackText the feedback text
     * @param phoneSpecs   the phone specs
     * @return the string
     */
    public String sendFeedBack(String email, String feedbackText, String phoneSpecs) {
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        // The appID comes from WhiteLabelApplication, and the other three fields are sent under
        // the form keys email, feedback_text and phone_specs.
        valuePairs.add(new BasicNameValuePair("appID", WhiteLabelApplication.getInstance().getAppId()));
        valuePairs.add(new BasicNameValuePair("email", email));
        valuePairs.add(new BasicNameValuePair("feedback_text", feedbackText));
        valuePairs.add(new BasicNameValuePair("phone_specs", phoneSpecs));
        String feed_back_url = ContextHolder.getContext().getString(R.string.feedback_url);
        String jsonString = ws.postBaseResponse(feed_back_url, valuePairs, BaseResponse.class);
        // The reply is matched by substring, with "true" checked first: any body containing "true"
        // becomes the success message, one containing only "false" becomes the error alert, and
        // any other body is returned as received.
        if (jsonString.contains("true")) {
            jsonString = ContextHolder.getContext().getString(R.string.your_feedback_is_sent_successfully);
        } else if (jsonString.contains("false")) {
            jsonString = ContextHolder.getContext().getString(R.string.alert_on_application_error);
        }
        return jsonString;
    }

    /**
     * Gets the login check response.
     *
     * @param urlSuffix the url suffix
     * @param email     the email
     * @param password  the password
     * @return the login check response
     */
    public String getLoginCheckResponse(String urlSuffix, String email, String password) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("email", email));
        postData.add(new BasicNameValuePair("password", password));
        // The raw text from postBaseResponse is returned as is; interpreting it is left to the
        // caller.
        return ws.postBaseResponse(urlSuffix, postData, BaseResponse.class);
    }

    /**
     * Gets the register check response.
     *
     * @param postUrl  the post url
     * @param username the email
     * @param fullName the full name
     * @param password the password
     * @return the register check response
     */
    public String getRegisterCheckResponse(String postUrl, String username, String fullName, String password) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        // The username is sent under the form key "email".
        postData.add(new BasicNameValuePair("email", username));
        postData.add(new BasicNameValuePair("name", fullName));
        postData.add(new BasicNameValuePair("password", password));
        return ws.postBaseResponse(postUrl, postData, BaseResponse.class);
    }

    /**
     * Gets the reset check response.
     *
     * @param postUrl  the post url
     * @param username the email
     * @return the reset check response
     */
    public String getResetCheckResponse(String postUrl, String username) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("email", username));
        // The email goes through ws.deleteBaseResponse rather than postBaseResponse.
        return ws.deleteBaseResponse(postUrl, postData, BaseResponse.class);
    }

    public String getOrderCheckResponse(String postUrl) {
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        // No form fields are sent; the caller gets whatever string
        // postBaseResponseReturnsStatusCode returns.
        return ws.postBaseResponseReturnsStatusCode(postUrl, BaseResponse.class);
    }
}
