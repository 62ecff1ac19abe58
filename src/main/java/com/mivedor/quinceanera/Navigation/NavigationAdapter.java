/*
 * Shows a list of places as RecyclerView rows, each bound from a string-keyed map, with buttons
 * that send the place's coordinates to an external ride app or maps app. The adapter holds the
 * current list, and setItems swaps it and redraws the rows. Each ViewHolder finds its views once
 * and installs click listeners. Those listeners look up their entry in the adapter's list when
 * clicked, so they use the list as it is at that moment. Binding needs the context to be a
 * Navigation activity, because its targets field is passed to the image loader.
 */
package com.mivedor.quinceanera.Navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * For binding, each map must hold time, title, address, uber and photo; the buttons also need
     * latitude and longitude. Values are read through toString, so none may be null.
     */
    private List<Map<String, Object>> items = null;

    UiHelper uiHelper = new UiHelper();

    public NavigationAdapter(Context context, List<Map<String, Object>> items, List<String> images) {



        this.context = context;
        this.items = items;

        LayoutInflater.from(context);
    }

    /**
     * The given list is stored as is. notifyDataSetChanged rebinds every visible row, since no
     * finer change is reported.
     */
    public void setItems(List<Map<String, Object>> items, List<String> images) {



        this.items = items;

        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.timeView.setText(items.get(position).get("time").toString());
        viewHolder.titleView.setText(items.get(position).get("title").toString());
        viewHolder.addressView.setText(items.get(position).get("address").toString());

        // The uber value is parsed as an integer: 0 hides the button, any other number shows it,
        // and non-numeric text throws NumberFormatException. Both branches set visibility because
        // a recycled row keeps the state of its previous item.
        if(Integer.parseInt(items.get(position).get("uber").toString())==0){
            viewHolder.uberButton.setVisibility(View.GONE);
        }else{viewHolder.uberButton.setVisibility(View.VISIBLE);}

        // The cast requires the adapter's context to be a Navigation activity. The named fallback
        // image is used when the photo can't be loaded.
        uiHelper.loadImageWithFallback(items.get(position).get("photo").toString(),"emptynavigationphoto",viewHolder.photo,((Navigation)context).targets,true,context);

        uiHelper.applyFont(viewHolder.timeView,"demi",context);
        uiHelper.applyFont(viewHolder.titleView,"demi",context);
        uiHelper.applyFont(viewHolder.addressView,"regular",context);

        // Background and icon tint are reset on every bind so that recycled rows match. SRC_ATOP
        // paints opaque black only over the icon's visible pixels.
        uiHelper.setLayoutColor(viewHolder.itemLayout,255,255,255);
        viewHolder.navigationButton.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_item, parent, false);


        return new  NavigationAdapter.ViewHolder(view);
    }

    /**
     * This is an inner class so that its click listeners can read the adapter's current items and
     * context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo,clockIcon;
        TextView timeView,titleView,addressView;
        ImageButton navigationButton,uberButton;
        RelativeLayout itemLayout;


        public ViewHolder(View itemView) {
            super(itemView);

            photo = (ImageView)itemView.findViewById(R.id.imageView);
            clockIcon = (ImageView)itemView.findViewById(R.id.clockImageView);

            timeView = (TextView)itemView.findViewById(R.id.time);
            titleView = (TextView)itemView.findViewById(R.id.firstTitle);
            addressView = (TextView)itemView.findViewById(R.id.address);
            navigationButton = (ImageButton)itemView.findViewById(R.id.navigationButton);
            uberButton = (ImageButton)itemView.findViewById(R.id.uberButton);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.view);

            uberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is no longer tied to an item, for example after
                    // removal or before layout. The click is dropped instead of indexing the list
                    // with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Only the title is URL-encoded; latitude and longitude are appended raw. For
                    // example, title "Salón Real" at 9.93, -84.08 gives
                    // formatted_address]=Sal%C3%B3n%20Real&dropoff[latitude]=9.93&dropoff[longitude]=-84.08.
                    String uri = "https://m.uber.com/ul/?action=setPickup&client_id=YOUR_UBER_CLIENT_ID&pickup=my_location&dropoff[formatted_address]=" +
                            Uri.encode(items.get(getAdapterPosition()).get("title").toString()) + "&dropoff[latitude]=" +
                            items.get(getAdapterPosition()).get("latitude").toString() + "&dropoff[longitude]=" +
                            items.get(getAdapterPosition()).get("longitude").toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                }
            });

            navigationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Builds a navigation URI for the maps app, for example q=9.93,-84.08.
                    // setPackage limits resolution to that one app, so resolveActivity reports
                    // whether it is installed.
                    String map = "google.navigation:q="+items.get(getAdapterPosition()).get("latitude").toString()+","+items.get(getAdapterPosition()).get("longitude").toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(intent);
                    else
                    {
                        // Google Maps app missing: open the web map instead
                        try {
                            // Opens the same point as a driving destination (daddr) in a web map.
                            // If starting it fails, the exception is ignored and the click has no
                            // effect.
                            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr="+items.get(getAdapterPosition()).get("latitude").toString()+","+items.get(getAdapterPosition()).get("longitude").toString());
                            Intent intent_alt = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                            context.startActivity(intent_alt);
                        } catch(Exception e) {

                        }
                    }

                }
            });
        }



    }

}
