/*
 * Lets the user choose a place on a map and returns its coordinates to the calling activity.
 * onCreate builds the views and requests the map asynchronously. It then reads the starting
 * coordinates and address from the launching Intent. When the map is ready, onMapReady stores it
 * and moves the camera to those coordinates. Pressing Done in the city or address field geocodes
 * the text and recentres the map on the first match. The Set button returns the current camera
 * centre with RESULT_OK and closes the activity.
 */
package com.mivedor.quinceanera.Navigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class mapController extends AppCompatActivity implements OnMapReadyCallback {

    String tag = "mapController";

    UiHelper uiHelper = new UiHelper();

    LinearLayout navigationLayout;
    TextView navigationTitleView;
    ImageButton backButton;
    EditText cityInput,addressInput;

    TextView searchTitleView;
    ImageView mapPinView;
    MapFragment mapFragment;

    GoogleMap googleMap;

    /**
     * The intent, the geocoder and the camera all share these fields. A zero in either one counts
     * as no location for updateMapCamera.
     */
    float latitude = 0,longitude = 0;




    Button setButton;

    public void searchPlace(){
        AppLog.debug(tag,"searchPlace");
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            AppLog.debug(tag,"searchPlace try");
            // The query joins city and address with a space and asks for at most one match. For
            // example, city "San José" and address "Calle 5" become "San José Calle 5".
            addresses = geocoder.getFromLocationName(cityInput.getText() + " " + addressInput.getText(), 1);
            if(addresses != null && addresses.size() > 0) {
                AppLog.debug(tag,"searchPlace >0");
                // Coordinates are narrowed from double to float, about seven significant digits,
                // before the camera moves.
                latitude = (float)(addresses.get(0).getLatitude());
                longitude= (float)(addresses.get(0).getLongitude());

                AppLog.debug(tag,"searchPlace lat " + latitude + " lon " + longitude);

                updateMapCamera();
            }else{

                // No match and a geocoder IOException show the same toast, with texts in Spanish,
                // English and Portuguese.
                uiHelper.showErrorToast("Error: no se puede encontrar el lugar","No results for this search","Erro: local n\u00e3o encontrado",getBaseContext());

            }
        } catch (IOException e) {
            uiHelper.showErrorToast("Error: no se puede encontrar el lugar","No results for this search","Erro: local n\u00e3o encontrado",getBaseContext());

            AppLog.debug(tag,"search place exc: " + e);
        }
    }

    public void updateMapCamera(){
        // Does nothing until onMapReady has stored the map. Coordinates found by an earlier search
        // are still applied, because onMapReady calls this method again.
        if(googleMap != null){
            // Both coordinates must be non-zero to get a close view at zoom 13. If either is 0,
            // for example 0 and -84.08, the camera shows a fixed point at zoom 2.
            if(latitude != 0 && longitude != 0){
                LatLng latLng = new LatLng(latitude,longitude);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,13));
            }else{
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.381898,-84.097047),2));
            }
        }
    }

    public void initViews(){

        navigationLayout = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.this.finish();
            }
        });
        cityInput = findViewById(R.id.city);
        addressInput = findViewById(R.id.direction);
        searchTitleView = findViewById(R.id.searchTitle);
        mapPinView = findViewById(R.id.mapPin);
        setButton = findViewById(R.id.setButton);

        uiHelper.styleButtonWithColor(setButton,76,218,100);

        uiHelper.applyFont(cityInput,"regular",getBaseContext());
        uiHelper.applyFont(addressInput,"demi",getBaseContext());
        uiHelper.applyFont(searchTitleView,"regular",getBaseContext());
        uiHelper.applyFont(navigationTitleView,"demi",getBaseContext());
        uiHelper.applyFont(setButton,"bold",getBaseContext());

        uiHelper.applyHeaderStyle(navigationLayout,navigationTitleView,backButton,
                null
                ,null,
                "Edit",getBaseContext());

        navigationTitleView.setText(uiHelper.localize("MAPA","MAP","MAPA",getBaseContext()));
        cityInput.setHint(uiHelper.localize("Indica la ciudad","Enter city","Especifique a cidade",getBaseContext()));
        addressInput.setHint(uiHelper.localize("Indica la direcci\u00f3n","Enter address","Especifique o endere\u00e7o",getBaseContext()));
        searchTitleView.setText(uiHelper.localize("Para encontrar el lugar de celebraci\u00f3n introduce el nombre de la ciudad y su direcci\u00f3n, o ind\u00edcalo en el mapa","You can search the place by entering the city and address or just point it on the map","Voc\u00ea pode encontrar o local digitando a cidade e seu endere\u00e7o, ou simplesmente indic\u00e1-lo no mapa",getBaseContext()));

        setButton.setText(uiHelper.localize("INDICAR","SET","MARCAR",getBaseContext()));
        // Returns the point at the camera centre, not the geocoded result, so panning after a
        // search is included. Taps made before the map is ready do nothing.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(googleMap != null){
                    LatLng centerLatLng = googleMap.getCameraPosition().target;
                    Intent intent = new Intent();
                    intent.putExtra("latitude", (float)centerLatLng.latitude);
                    intent.putExtra("longitude", (float)centerLatLng.longitude);

                    AppLog.debug(tag,"lat: " + centerLatLng.latitude + " lon: " + centerLatLng.longitude);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // The map arrives later through onMapReady. Until then googleMap stays null, and the
        // camera and Set code check for that.
        mapFragment =  ((MapFragment) getFragmentManager().findFragmentById(R.id.mapView));
        mapFragment.getMapAsync(this);





        // Only the Done action starts a search, and only when at least one field has text.
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    if(cityInput.getText().length()>0 || addressInput.getText().length()>0) {

                        searchPlace();
                    }
                }
                return false;
            }
        });

        // Uses the same rule as the city field, so Done in either field searches with both fields.
        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE){
                    if(cityInput.getText().length()>0 || addressInput.getText().length()>0) {

                        searchPlace();
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setPadding(0,0,0,0);
        // The map is stored before updateMapCamera runs, because that method skips the move while
        // this field is null.
        this.googleMap = googleMap;

        updateMapCamera();
    }

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_controller);

        initViews();
        preferences = getSharedPreferences("profile", 0);
        preferences.getString("eventNumber","");
        // A missing extra reads as 0, which updateMapCamera treats as no location. The map was
        // already requested in initViews, and onMapReady's camera move reads these fields when it
        // runs.
        latitude = getIntent().getFloatExtra("latitude",0);
        longitude = getIntent().getFloatExtra("longitude",0);

        // A missing address extra gives null, and the field is then shown empty.
        addressInput.setText(getIntent().getStringExtra("address"));


        uiHelper.hideSystemUi(getWindow());
    }


}
