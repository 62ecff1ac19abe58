/*
 * Shows the event's navigation stops, read live from Firestore under
 * events/event{eventNumber}/navigation and ordered by number. They appear as a horizontally paged
 * list, with matching markers on a Google map and a page indicator. onCreate binds the views,
 * requests the map asynchronously and registers a snapshot listener. Each snapshot rebuilds
 * events, eventIds and nextNumber, clamps selectedIndex, redraws the markers and feeds the
 * adapter. The map and the first snapshot can arrive in either order, so both onMapReady and the
 * listener call updateMarkers, which adds markers only once both exist.
 */
package com.mivedor.quinceanera.Navigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.rd.PageIndicatorView;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Navigation extends AppCompatActivity implements OnMapReadyCallback {

    String tag = "Navigation";
    UiHelper helper = new UiHelper();

    SharedPreferences preferences;
    String eventNumber;

    FirebaseFirestore firestore;
    ListenerRegistration registration;

    final ArrayList<Target> targets = new ArrayList<Target>();

    ImageView backgroundImageView;
    LinearLayout navigationLayout;
    TextView titleView;
    ImageButton backButton;
    ImageButton editButton;
    ImageButton addButton;
    LinearLayout mapLayout;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

    PageIndicatorView pageIndicator;

    GoogleMap map;
    MapFragment mapFragment;


    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    List<Map<String,Object>> events;
    NavigationAdapter adapter;
    List<String> eventIds;
    /**
     * One more than the number of the last stop in the ordered snapshot. It is 1 when there are no
     * stops or the listen failed. The add and empty-state buttons pass it to NavigationEdit.
     */
    int nextNumber = 1;

    /**
     * Index of the page the list has snapped to, used by the edit button. It starts at 0,
     * changes when a scroll settles on a view, and is kept within the stops on each snapshot.
     */
    int selectedIndex;

    /**
     * Scales to exactly dstWidth by dstHeight without filtering. When img is null, the bitmap is
     * first decoded from the drawable named by src. updateMarkers passes an already decoded pin,
     * so the name lookup is skipped there.
     */
    public Bitmap loadScaledBitmap(String src, Bitmap img,int dstWidth, int dstHeight){
        Bitmap original;
        if(img == null){
            original = BitmapFactory
                    .decodeResource(getResources(), getResources().getIdentifier(src, "drawable", getPackageName()));
        }else{
            original = img;
        }
        return Bitmap.createScaledBitmap(original, dstWidth, dstHeight, false);
    }

    /**
     * Rebuilds the markers from events. Clearing the map first drops markers left from the
     * previous snapshot. Each stop's latitude and longitude are read as strings and parsed as
     * floats, so a missing or non-numeric value throws.
     */
    public void updateMarkers(){
        if(map != null){
            map.clear();
        }
        Bitmap pin = BitmapFactory
                .decodeResource(getResources(), R.drawable.mappin);
        // While the map is not ready, this falls to the else branch and hides the indicator even
        // when stops exist. onMapReady calls back here later to add them.
        if(map != null && events != null && events.size() > 0){
            for(int i = 0; i< events.size(); i++){
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(Float.parseFloat(events.get(i).get("latitude").toString()),Float.parseFloat(events.get(i).get("longitude").toString())))
                        .title(events.get(i).get("title").toString())
                        .snippet(events.get(i).get("address").toString()))
                        .setIcon(BitmapDescriptorFactory.fromBitmap(loadScaledBitmap("mappin",pin, Math.round(helper.dpToPx(40f,getBaseContext())), Math.round(helper.dpToPx(40f,getBaseContext())))));
                //If first marker, zoom to it
                if(i == 0){
                    // Only the first stop moves the camera here, instantly and at zoom 13. Page
                    // changes afterwards animate the camera from the scroll listener instead.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(events.get(i).get("latitude").toString()),Float.parseFloat(events.get(i).get("longitude").toString())), 13F));
                }
            }
            // A single stop gets no indicator. With several stops, it shows one dot per stop and
            // is reset to the first dot on every refresh.
            if(events.size() > 1){
                //Show page indicator
                pageIndicator.setVisibility(View.VISIBLE);
                pageIndicator.setCount(events.size());
                pageIndicator.setSelected(0);
            }else{
                pageIndicator.setVisibility(View.GONE);
            }
        }else{
            pageIndicator.setVisibility(View.GONE);
            pageIndicator.setCount(0);
        }
    }

    /**
     * Must run after setContentView, since it looks up views and the map fragment in that layout.
     */
    public void bindViews(){
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImage);
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        titleView = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               finish();
           }
        });
        editButton = (ImageButton) findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Initialize intent
                Intent intent = new Intent(Navigation.this, NavigationEdit.class);
                //Put data
                intent.putExtra("firstTitle",events.get(selectedIndex).get("title").toString());
                // Sends the stop at selectedIndex along with its document id and a nextNumber of
                // 0. The snapshot listener hides this button when there are no stops or the listen
                // fails. uber is parsed as an int and the coordinates as floats.
                intent.putExtra("address",events.get(selectedIndex).get("address").toString());
                intent.putExtra("time",events.get(selectedIndex).get("time").toString());
                intent.putExtra("uber",Integer.parseInt(events.get(selectedIndex).get("uber").toString()));
                intent.putExtra("latitude",Float.parseFloat(events.get(selectedIndex).get("latitude").toString()));
                intent.putExtra("longitude",Float.parseFloat(events.get(selectedIndex).get("longitude").toString()));
                intent.putExtra("photo",events.get(selectedIndex).get("photo").toString());
                intent.putExtra("idString",eventIds.get(selectedIndex));
                intent.putExtra("nextNumber",0);
                startActivity(intent);
            }
        });
        helper.applyFont(titleView,"demi",getBaseContext());

        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Initialize intent
                Intent intent = new Intent(Navigation.this, NavigationEdit.class);
                //Put data
                intent.putExtra("nextNumber",nextNumber);
                // Unlike the edit flow, only nextNumber is passed, with no idString.
                startActivity(intent);
            }
        });
        addButton = (ImageButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Initialize intent
                Intent intent = new Intent(Navigation.this, NavigationEdit.class);
                //Put data
                intent.putExtra("nextNumber",nextNumber);
                startActivity(intent);
            }
        });

        mapLayout = (LinearLayout) findViewById(R.id.mapLayout);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        // getMapAsync calls onMapReady later, once the map is ready.
        mapFragment.getMapAsync(this);

        pageIndicator = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
        pageIndicator.setSelectedColor(helper.getTextColor(getBaseContext()));
        // Unselected dots use the header text color at alpha 80 out of 255.
        pageIndicator.setUnselectedColor(Color.argb(80,Color.red(helper.getTextColor(getBaseContext())),
                Color.green(helper.getTextColor(getBaseContext())),Color.blue(helper.getTextColor(getBaseContext()))));

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setPadding(0, 0, 0, 0);
        // The map field is set before updateMarkers, so stops that were already loaded get their
        // markers now.
        map = googleMap;
        updateMarkers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", 0);
        // eventNumber from the "profile" preferences selects which event document is read below.
        eventNumber = preferences.getString("eventNumber","");

        //Background and button and tab styles
        helper.loadBackground(backgroundImageView,targets,this);
        helper.applyHeaderStyle(navigationLayout,titleView,backButton,editButton,addButton,"Navigation",getBaseContext());
        helper.setButtonEnabledForUser(addButton,this);

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // PagerSnapHelper makes each fling settle with one page centered. The scroll listener
        // reads that page back as the selected stop.
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs only on idle, after the snap has finished. findSnapView returns the
                // centered child, or null when no child is laid out.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    if (centerView != null) {
                        selectedIndex = layoutManager.getPosition(centerView);
                        pageIndicator.setSelected(selectedIndex);
                        if (map != null) {
                            // Pans the map to the newly centered stop, at the same zoom of 13 used
                            // for the first marker.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Float.parseFloat(events.get(selectedIndex).get("latitude").toString()),Float.parseFloat(events.get(selectedIndex).get("longitude").toString())), 13F));
                        }
                    }
                }
            }
        });

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        DocumentReference docRef = firestore.collection("events").document("event" + eventNumber);

        // Ordering by number puts the highest number in the last document, which nextNumber relies
        // on. The listener fires once with the current data and again on each change. The
        // registration is kept so onDestroy can stop it.
        registration = docRef.collection("navigation").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot,
                                FirebaseFirestoreException e) {
                // Each snapshot builds fresh lists, and the adapter receives these references. On
                // failure the lists stay empty and nextNumber stays at 1.
                events = new ArrayList<>();
                eventIds = new ArrayList<>();
                nextNumber = 1;

                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);

                    mapLayout.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.GONE);

                    // The failure path passes 1 and an empty button label. An empty result below
                    // passes 0 and a localized add label.
                    helper.loadEmptyState(emptyImageView,emptyTextView,emptyButton,"Navigation",1,"",getBaseContext());

                } else {
                    for (QueryDocumentSnapshot doc : snapshot) {
                        events.add(doc.getData());
                        eventIds.add(doc.getId());
                    }

                    if(events.size() > 0){
                        mapLayout.setVisibility(View.VISIBLE);
                        //Button
                        helper.setButtonEnabledForUser(editButton,getBaseContext());

                        helper.hideEmptyState(emptyImageView,emptyTextView,emptyButton);
                        // For example, stops numbered 1, 2 and 5 give a nextNumber of 6. The
                        // number field must parse as an int.
                        nextNumber = Integer.parseInt(events.get(events.size() - 1).get("number").toString()) + 1;
                    }else{
                        mapLayout.setVisibility(View.INVISIBLE);
                        editButton.setVisibility(View.GONE);
                        helper.loadEmptyState(emptyImageView,emptyTextView,emptyButton,"Navigation", 0,helper.localize("AÑADIR","ADD",
                                "ADICIONAR",getBaseContext()),getBaseContext());
                    }

                }
                // Keeps selectedIndex within the new list. At 3 with two stops left, it becomes
                // min(3, 1) = 1. With no stops it becomes max(0, -1) = 0.
                selectedIndex = Math.max(0, Math.min(selectedIndex, events.size() - 1));
                updateMarkers();

                // The adapter is created and attached on the first snapshot only. Later snapshots
                // hand it the new lists through setItems. Any exception from setAdapter is only
                // printed.
                if (adapter == null) {
                    adapter = new NavigationAdapter(Navigation.this, events,eventIds);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    adapter.setItems(events,eventIds);
                }

            }
        });
        helper.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // registration is null if onCreate ended before registering. Removing it stops snapshot
        // callbacks from touching views after the activity is destroyed.
        if (registration != null) {
            registration.remove();
        }
        super.onDestroy();
    }

}
