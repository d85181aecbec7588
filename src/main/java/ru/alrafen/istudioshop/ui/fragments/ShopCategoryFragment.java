/*
 * Shows the shops for one category near the user's location, either as a full list or as search
 * results. onCreateView reads the arguments and builds a location collector. onStart may first
 * prompt for location settings and then calls initViews. If a location is already refined,
 * initViews loads data at once; otherwise it asks the collector, whose callbacks end in a
 * reverse-geocoding task that stores the address in the AlrafenModel singleton and then loads
 * data. Loading always goes through search(), which picks a delivery or pickup task by mode and a
 * full or debounced search request by text length. The response setters store the result and call
 * updateViews, which renders whichever response matches isSearchMode.
 */
package ru.alrafen.istudioshop.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import igor.shutrov.LoadingView;

import ru.alrafen.in.ui.MainActivity;
import ru.alrafen.istudioshop.R;
import ru.alrafen.istudioshop.adapters.CategoryAdapter;
import ru.alrafen.istudioshop.adapters.SearchCategoryAdapter;
import ru.alrafen.istudioshop.net.categories.Category;
import ru.alrafen.istudioshop.net.categories.ShopCategory;
import ru.alrafen.istudioshop.net.categories.ShopCategoryReceiver;
import ru.alrafen.istudioshop.net.categories.ShopCategoryResponse;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategory;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategoryReceiver;
import ru.alrafen.istudioshop.net.categories.ShopSearchCategoryResponse;
import ru.alrafen.istudioshop.net.categories.delivery.DeliveryTask;
import ru.alrafen.istudioshop.net.categories.delivery.SearchDeliveryTask;
import ru.alrafen.istudioshop.net.categories.pickup.PickupTask;
import ru.alrafen.istudioshop.net.categories.pickup.SearchPickupTask;
import ru.alrafen.istudioshop.net.map_address.AddressReceiver;
import ru.alrafen.istudioshop.net.map_address.AddressResponse;
import ru.alrafen.istudioshop.net.map_address.AddressTask;
import ru.alrafen.istudioshop.net.yandex.LbsInfo;
import ru.alrafen.istudioshop.net.yandex.LbsLocationListener;
import ru.alrafen.istudioshop.net.yandex.WifiAndCellCollector;
import ru.alrafen.istudioshop.other.AlrafenModel;
import ru.alrafen.istudioshop.other.AlrafenUtils;
import ru.alrafen.istudioshop.ui.BaseActivity;
import ru.alrafen.istudioshop.ui.MapActivity;

/**
 * Receives three kinds of callbacks: location updates from the collector, search-text changes from
 * the hosting activity, and search results from the search receiver.
 */
public class ShopCategoryFragment extends DetailFragment implements LbsLocationListener, BaseActivity.SearchCategoryListener, ShopSearchCategoryReceiver.SearchCategoryResult {

    private LinearLayout emptyLayout;
    private TextView listEmptyTextView;
    private Button addressButton;
    private TextView minTextView;
    private ListView listView;
    private AlertDialog alert;
    private LoadingView waitLoadingView;
    /**
     * Read from the arguments in onCreateView; its id is sent as a string with every search task.
     */
    private Category category;
    /**
     * A value of 0 selects the delivery tasks and any other value selects the pickup tasks; it is
     * also the key passed to getFiltersFor.
     */
    private int mode;
    /**
     * Set to true whenever search() gets non-empty text and false when the text becomes empty.
     * updateViews uses it to choose which response to render, and startMainActivity uses it to
     * decide whether to add the search term.
     */
    private boolean isSearchMode;
    /**
     * Holds the pending debounced search; a new handler and runnable replace both on each query of
     * three or more characters.
     */
    private Handler delayedHandler;
    private Runnable delayedRunnable;

    /**
     * A null value means no full list has been loaded yet, which makes search() with empty text
     * start a load; initViews resets it to null for that reason.
     */
    private ShopCategoryResponse shopCategoryResponse;
    private ShopSearchCategoryResponse shopSearchCategoryResponse;
    /**
     * The host cast to BaseActivity, used for the current search text and for registering the
     * search listener.
     */
    private BaseActivity activity;


    /**
     * Counts onLocationChange callbacks since the last onResume, so each resume allows a fresh
     * round of at most MAX_COUNT_LOCATION_REQUEST callbacks.
     */
    private int countLocationRequest;
    private static final int MAX_COUNT_LOCATION_REQUEST = 10;

    /**
     * Created in onCreateView with this fragment as listener, so its results arrive in
     * onLocationChange.
     */
    private WifiAndCellCollector wifiAndCellCollector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The UUID is kept in the activity's private preferences. It is generated on the first run
        // and reused afterwards, so the collector gets the same id across launches; commit writes
        // synchronously.
        SharedPreferences settings = getSherlockActivity().getPreferences(Activity.MODE_PRIVATE);
        String uuid = settings.getString("UUID", null);
        if (uuid == null) {
            uuid = AlrafenUtils.generateUUID();
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("UUID", uuid);
            edit.commit();
        }

        wifiAndCellCollector = new WifiAndCellCollector(getSherlockActivity(), this, uuid);

        // Throws ClassCastException if the host is not a BaseActivity.
        activity = (BaseActivity) getSherlockActivity();

        // The fragment requires arguments holding "category" and "mode"; with no arguments bundle,
        // the next line throws a NullPointerException.
        Bundle bundle = getArguments();
        category = (Category) bundle.getSerializable("category");
        mode = bundle.getInt("mode");

        View view = inflater.inflate(R.layout.shop_category_fragment, container, false);

        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyView);

        // LightItalic is applied to the empty-list message and Light to the refine-location link
        // below it.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-LightItalic.ttf");
        listEmptyTextView = (TextView) emptyLayout.findViewById(R.id.listEmptyTextView);
        listEmptyTextView.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        TextView textView = (TextView) emptyLayout.findViewById(R.id.refineLocationTextView);
        // Both the refine link and the address button open the same map screen.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap();
            }
        });
        textView.setTypeface(typeface);

        addressButton = (Button) view.findViewById(R.id.addressButton);
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMap();
            }
        });
        listView = (ListView) view.findViewById(R.id.listView);
        minTextView = (TextView) view.findViewById(R.id.minTextView);
        waitLoadingView = (LoadingView) view.findViewById(R.id.waitLoadingView);
        // The loading image is set only when the layout contains the loading view.
        if (waitLoadingView != null) {
            waitLoadingView.setLoadingImage(R.drawable.loading36);
        }
        return view;
    }

    /**
     * No extras are passed and no result is read. When the user comes back, onStart runs again and
     * reloads through initViews.
     */
    private void openMap() {
        Intent intent = new Intent(getSherlockActivity(), MapActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Reset before collecting restarts, so callbacks from this resume are counted from zero.
        countLocationRequest = 0;
        super.onResume();
        // Collection and listener registration are paired with the stop and remove calls in
        // onPause, so only a resumed fragment receives location and search-text events.
        wifiAndCellCollector.startCollect();
        activity.addSearchCategoryListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        wifiAndCellCollector.stopCollect();
        activity.removeSearchCategoryListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Blank until initViews or updateViews puts a label or address in place.
        addressButton.setText("");

        LocationManager locationManager = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
        // Location counts as enabled when either the network or the GPS provider is on.
        boolean locationServiceEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The settings prompt is shown at most once, because the flag is cleared after the first
        // check whichever branch runs. The positive button only opens system settings, and loading
        // waits for the next onStart; Cancel dismisses the dialog and loads at once.
        if (AlrafenModel.getInstance().isNeedShowLocationSettings()) {
            if (!locationServiceEnable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.setTitle(R.string.location_service_disable);
                builder.setMessage(R.string.please_start_location_service);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        initViews();
                    }
                });
                Dialog alertDialog = builder.create();
                // Keeps the dialog up until one of its two buttons is pressed.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                initViews();
            }
            AlrafenModel.getInstance().setNeedShowLocationSettings(false);
        } else {
            initViews();
        }

    }

    /**
     * Puts the screen into its loading state. Clearing shopCategoryResponse ensures that the next
     * search() with empty text reloads the full list instead of keeping the old one.
     */
    private void initViews() {
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        shopCategoryResponse = null;
        addressButton.setText(R.string.define_location);

        waitLoadingView.startLoadingAnimation();

        // A location refined earlier lets loading start at once; otherwise the message explains
        // why the list is empty, and the result is awaited in onLocationChange.
        if (AlrafenModel.getInstance().isLocationRefine()) {
            listEmptyTextView.setText(R.string.category_list_not_found_for_location);
            emptyLayout.setVisibility(View.GONE);

            startDataTask();
        } else {
            listEmptyTextView.setText(R.string.category_list_location_not_refine);
            // requestMyLocation runs on a new worker thread rather than the UI thread.
            new Thread() {
                @Override
                public void run() {
                    wifiAndCellCollector.requestMyLocation();
                }
            }.start();
        }
    }

    /**
     * Does nothing once the fragment has no activity, so late task results cannot touch a detached
     * fragment. The address button and the empty message are chosen by isLocationRefine,
     * independent of the list contents.
     */
    @Override
    public void updateViews() {
        if (getSherlockActivity() != null) {
            waitLoadingView.stopLoadingAnimation();
            if (AlrafenModel.getInstance().isLocationRefine()) {
                addressButton.setText(AlrafenModel.getInstance().getAddress());
                listEmptyTextView.setText(R.string.category_list_not_found_for_location);
            } else {
                addressButton.setText(getString(R.string.category_location_not_refine));
                listEmptyTextView.setText(R.string.category_list_location_not_refine);
            }
            boolean isEmptyVisible = false;
            if (!isSearchMode) {
                ShopCategory[] shops = null;
                if (shopCategoryResponse != null) {
                    shops = shopCategoryResponse.getCatalogs();
                }
                // The empty layout wins when the model reports a location that is not refined, or
                // when a response exists with zero catalogs. With a null response or a null
                // catalogs array, the adapter gets null instead. Example: a refined location and a
                // response with 0 catalogs shows the empty layout and hides the list.
                if (AlrafenModel.getInstance().isNotRefineLocation()) {
                    isEmptyVisible = true;
                } else if (shops != null && shops.length == 0 && shopCategoryResponse != null) {
                    isEmptyVisible = true;
                }
                if (!isEmptyVisible) {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    if (!isSearchMode) {
                        // openShop ignores a null or empty sid, so only rows with an id start
                        // MainActivity.
                        final CategoryAdapter adapter = new CategoryAdapter(this, R.layout.shop_category_item, shops) {
                            @Override
                            public void openShop(String sid) {
                                if (sid != null && !sid.isEmpty()) {
                                    startMainActivity(sid);
                                }
                            }
                        };
                        if (shops != null && shops.length == 0) {
                            // The listener removes itself on its first layout pass so it runs
                            // once. Before Jelly Bean only the older removeGlobalOnLayoutListener
                            // name exists, which is why the SDK check and the NewApi suppression
                            // are there.
                            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                @SuppressLint("NewApi")
                                public void onGlobalLayout() {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    } else {
                                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                    // When the last adapter item is visible, every row fits on
                                    // screen. The rows' heights are summed, and the loading view
                                    // is padded by that total plus 40 px. Example: three rows of
                                    // 100 px give a top padding of 340.
                                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1) {
                                        int height = 0;
                                        for (int i = 0; i < listView.getChildCount(); i++) {
                                            height += listView.getChildAt(i).getHeight();
                                        }
                                        if (waitLoadingView != null) {
                                            waitLoadingView.setPadding(0, height + 40, 0, 0);
                                        }
                                    }
                                }
                            });
                        }
                        listView.setAdapter(adapter);
                    }
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } else {
                // Mirrors the full-list branch but renders the search response with the search row
                // layout and adapter.
                ShopSearchCategory[] shops = null;
                if (shopSearchCategoryResponse != null) {
                    shops = shopSearchCategoryResponse.getCatalogs();
                }
                if (AlrafenModel.getInstance().isNotRefineLocation()) {
                    isEmptyVisible = true;
                } else if (shops != null && shops.length == 0 && shopSearchCategoryResponse != null) {
                    isEmptyVisible = true;
                }
                if (!isEmptyVisible) {
                    emptyLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    final SearchCategoryAdapter adapter = new SearchCategoryAdapter(this, R.layout.shop_search_category_item, shops) {
                        @Override
                        public void openShop(String sid) {
                            if (sid != null && !sid.isEmpty()) {
                                startMainActivity(sid);
                            }
                        }
                    };
                    // Same one-shot layout pass as in the full-list branch: it pads the loading
                    // view below the visible search rows.
                    if (shops != null && shops.length == 0) {
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                if (listView.getLastVisiblePosition() == adapter.getCount() - 1) {
                                    int height = 0;
                                    for (int i = 0; i < listView.getChildCount(); i++) {
                                        height += listView.getChildAt(i).getHeight();
                                    }
                                    if (waitLoadingView != null) {
                                        waitLoadingView.setPadding(0, height + 40, 0, 0);
                                    }
                                }
                            }
                        });
                    }
                    listView.setAdapter(adapter);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The shop id goes in the "SID" extra. In search mode the current search text is also passed
     * as "TERM", so the shop screen receives the query. The transition runs without animation.
     */
    public void startMainActivity(String sid) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("SID", sid);
        if (isSearchMode) {
            intent.putExtra("TERM", activity.getSearchCategoryText());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Each load builds a new receiver bound to this fragment, and the filters are looked up for
     * the current mode at call time.
     */
    private void startDeliveryTask() {
        ShopCategoryReceiver receiver = new ShopCategoryReceiver<ShopCategoryFragment>(this);
        DeliveryTask task = new DeliveryTask(this, receiver, R.string.loading, category, AlrafenModel.getInstance().getFiltersFor(mode));
        task.execute();
    }

    private void startPickupTask() {
        ShopCategoryReceiver receiver = new ShopCategoryReceiver<ShopCategoryFragment>(this);
        PickupTask task = new PickupTask(this, receiver, R.string.loading, category, AlrafenModel.getInstance().getFiltersFor(mode));
        task.execute();
    }

    /**
     * Runs from the delayed runnable, so the fragment may have lost its activity by then; the null
     * check then skips the request entirely. The loading animation starts after execute and is
     * stopped in setShopSearchCategoryResponse.
     */
    private void startSearchDeliveryTask(String term) {
        if (getSherlockActivity() != null) {
            ShopSearchCategoryReceiver receiver = new ShopSearchCategoryReceiver<ShopCategoryFragment>(getSherlockActivity(), this);
            SearchDeliveryTask task = new SearchDeliveryTask(getSherlockActivity(), receiver, R.string.loading, term, AlrafenModel.getInstance().getFiltersFor(mode), category.getId() + "");
            task.execute();
            waitLoadingView.startLoadingAnimation();
        }
    }

    private void startSearchPickupTask(String term) {
        if (getSherlockActivity() != null) {
            ShopSearchCategoryReceiver receiver = new ShopSearchCategoryReceiver<ShopCategoryFragment>(getSherlockActivity(), this);
            SearchPickupTask task = new SearchPickupTask(getSherlockActivity(), receiver, R.string.loading, term, AlrafenModel.getInstance().getFiltersFor(mode), category.getId() + "");
            task.execute();
            waitLoadingView.startLoadingAnimation();
        }
    }

    /**
     * A null result is stored as a new empty response, so the field is non-null afterwards. That
     * keeps a later empty-text search() from reloading and lets updateViews treat the load as
     * finished.
     */
    public void setShopCategoryResponse(ShopCategoryResponse shopCategoryResponse) {
        if (shopCategoryResponse == null) {
            this.shopCategoryResponse = new ShopCategoryResponse();
        } else {
            this.shopCategoryResponse = shopCategoryResponse;
        }
        updateViews();
    }

    public LoadingView getWaitLoadingView() {
        return waitLoadingView;
    }

    /**
     * UI work in this callback is posted with runOnUiThread, because collector requests are made
     * from a worker thread in initViews. On callbacks 1 to 9, a fix with precision below 2000
     * stops collection and starts an address lookup, or shows the error message. A weaker fix or
     * no fix asks again. On callback 10, collection stops and either a precise fix is geocoded or
     * data loads with whatever address is stored. Callbacks after the tenth are ignored.
     */
    @Override
    public void onLocationChange(final LbsInfo lbsInfo) {
        countLocationRequest++;
        // The tenth callback is the last chance: a precise fix is still used, and otherwise
        // loading goes ahead without a refined location.
        if (countLocationRequest == MAX_COUNT_LOCATION_REQUEST) {
            wifiAndCellCollector.stopCollect();
            if ((lbsInfo != null) && (lbsInfo.lbsPrecision != null) && (Double.valueOf(lbsInfo.lbsPrecision) < 2000.0)) {
                wifiAndCellCollector.stopCollect();
                // Skipped if a location was refined in the meantime, for example from the map
                // screen, so a stored address is not overwritten.
                if (!AlrafenModel.getInstance().isLocationRefine()) {
                    if (!lbsInfo.isError) {
                        Location location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLongitude(Double.valueOf(lbsInfo.lbsLongtitude));
                        location.setLatitude(Double.valueOf(lbsInfo.lbsLatitude));
                        startAddressRefine(location);
                    }
                }
            } else {
                getSherlockActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startDataTask();
                    }
                });
            }
        } else if (countLocationRequest <= MAX_COUNT_LOCATION_REQUEST) {
            // Example: precisions of 5000 then 1500 lead first to another requestMyLocation and
            // then to stopCollect plus an address lookup for that fix.
            if ((lbsInfo != null) && (lbsInfo.lbsPrecision != null) && (Double.valueOf(lbsInfo.lbsPrecision) < 2000.00)) {
                wifiAndCellCollector.stopCollect();
                if (!AlrafenModel.getInstance().isLocationRefine()) {
                    if (!lbsInfo.isError) {
                        Location location = new Location(LocationManager.NETWORK_PROVIDER);
                        location.setLongitude(Double.valueOf(lbsInfo.lbsLongtitude));
                        location.setLatitude(Double.valueOf(lbsInfo.lbsLatitude));
                        startAddressRefine(location);
                    } else {
                        // The collector reported an error. Any dialog from an earlier error is
                        // hidden, and a non-cancelable dialog shows the collector's message with
                        // an OK button that only closes it.
                        if (getSherlockActivity() != null) {
                            getSherlockActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lbsInfo.isError) {
                                        if ((alert != null) && alert.isShowing()) {
                                            alert.hide();
                                        }
                                        if (getSherlockActivity() != null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                                            builder.setMessage(lbsInfo.errorMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                            alert = builder.create();
                                            alert.show();
                                        }

                                    } else {
                                        startDataTask();
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // A missing or imprecise fix triggers another request; the counter above caps this
                // at ten rounds.
                wifiAndCellCollector.requestMyLocation();
            }
        }
    }

    /**
     * Reverse-geocodes the fix through AddressTask and skips the request if the fragment has no
     * activity. On success the first address found is stored in the model and the data load
     * starts. On failure the user gets a toast plus a dialog offering the map for manual
     * refinement.
     */
    private void startAddressRefine(Location location) {
        if (getSherlockActivity() != null) {
            AddressReceiver receiver = new AddressReceiver(getSherlockActivity()) {
                @Override
                public void onSuccessAddresses(AddressResponse result) {
                    // An empty address list neither stores an address nor starts loading, so the
                    // screen stays in its loading state.
                    if (result.getAddresses().size() > 0) {
                        AlrafenModel.getInstance().setAddress(result.getAddresses().get(0));
                        startDataTask();
                    }
                }

                @Override
                public void onFailure(String message) {
                    AlrafenUtils.showToastMsg(getSherlockActivity(), getString(R.string.address_not_found), Toast.LENGTH_SHORT);
                    // Built on the stored host activity rather than getSherlockActivity().
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.address_not_found);
                    builder.setMessage(R.string.open_map_for_refine_manual);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            openMap();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final Dialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            };
            AddressTask task = new AddressTask(getSherlockActivity(), receiver, R.string.loading, location.getLatitude(), location.getLongitude());
            task.execute();
        }
    }

    /**
     * Shows the stored address, then loads with the current search text, so a query typed before
     * the location was known still applies.
     */
    private void startDataTask() {
        addressButton.setText(AlrafenModel.getInstance().getAddress());
        search(activity.getSearchCategoryText());
    }

    @Override
    public void search(final String text) {
        // Debounce: only the last query typed within 500 ms is sent
        if (delayedHandler != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
        }
        // With empty text, a reload happens only when leaving search mode or when no full list is
        // loaded yet. Otherwise the list on screen is kept, so repeated empty-text events cause no
        // new requests.
        if (text.length() == 0) {
            if (isSearchMode || (shopCategoryResponse == null)) {
                isSearchMode = false;
                listView.setAdapter(null);
                emptyLayout.setVisibility(View.GONE);
                minTextView.setVisibility(View.GONE);
                // Same mode rule as the search runnable: 0 means delivery, anything else means
                // pickup.
                if (mode == 0) {
                    startDeliveryTask();
                } else {
                    startPickupTask();
                }
            }
        } else {
            // One or two characters enter search mode and show the minimum-length hint without
            // sending a request. Example: "ab" shows the hint and hides the list; "abc" schedules
            // a request.
            if (text.length() < 3) {
                isSearchMode = true;
                listView.setVisibility(View.GONE);
                minTextView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                isSearchMode = true;
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                minTextView.setVisibility(View.GONE);
                // The Handler binds to the calling thread's looper. The previous pending run was
                // removed from the old handler above, so typing "abc" then "abcd" within 500
                // ms sends only "abcd".
                delayedHandler = new Handler();
                delayedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mode == 0) {
                            startSearchDeliveryTask(text);
                        } else {
                            startSearchPickupTask(text);
                        }
                    }
                };
                delayedHandler.postDelayed(delayedRunnable, 500);
            }
        }
    }


    /**
     * Uses the same null-to-empty substitution as the full-list setter. The animation is stopped
     * again after updateViews, because updateViews stops it only while an activity is attached.
     */
    @Override
    public void setShopSearchCategoryResponse(ShopSearchCategoryResponse response) {
        if (response == null) {
            shopSearchCategoryResponse = new ShopSearchCategoryResponse();
        } else {
            shopSearchCategoryResponse = response;
        }
        updateViews();
        waitLoadingView.stopLoadingAnimation();
    }
}
