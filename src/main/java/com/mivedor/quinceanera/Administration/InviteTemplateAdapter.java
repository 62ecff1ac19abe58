/*
 * Shows invitation template images in a RecyclerView, plus a special "[create]" entry whose button
 * opens the invitations gallery. Numbered templates are loaded through UiHelper and cannot be
 * chosen. Other templates are loaded with Picasso into a Target that is held in the host's
 * pendingTargets list until its callback runs. Choosing a row toggles its image in the host Invite
 * activity's currentInvitation, marks unsaved changes and redraws the list, which moves the chosen
 * badge. Holders and binding cast the context to Invite, so the adapter must be created with that
 * activity.
 */
package com.mivedor.quinceanera.Administration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.Map;

//This holds the images for the invitation variations
public class InviteTemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Cast to Invite to reach currentInvitation, hasUnsavedChanges and pendingTargets.
     */
    Context context;
    private List<Map<String, Object>> items = null;
    UiHelper utils = new UiHelper();
    String logTag = "InviteTemplatesAdapter";

    public InviteTemplateAdapter(Context context, List<Map<String, Object>> dataItems) {
        this.context = context;
        this.items = dataItems;
        LayoutInflater.from(context);
    }

    /**
     * Keeps the given list without copying it and redraws all rows.
     */
    public void setItems(List<Map<String, Object>> dataItems){
        this.items = dataItems;
        this.notifyDataSetChanged();
    }
    public class InvitationHolder extends RecyclerView.ViewHolder {
        Button chooseButton;
        ImageButton chosenButton;
        ImageView image;
        /**
         * The Target most recently started for this holder. The callbacks compare themselves
         * against it, so a late load for an earlier position cannot overwrite a recycled row.
         */
        Target currentTarget;
        public InvitationHolder(View v) {
            super(v);
            image = v.findViewById(R.id.imageView);
            chosenButton = v.findViewById(R.id.chosenButton);
            chooseButton = v.findViewById(R.id.chooseButton);

            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    //numbered templates can't be attached, suggest creating an own invitation instead
                    if (items.get(getAdapterPosition()).get("number") != null){
                        // Numbered templates only show a warning and are never written into
                        // currentInvitation.
                        utils.showWarningToast("No puedes adjuntar la plantilla de la invitación pero puedes crear tu propia", "You can't attach the invitation template but can create your own", "Você não pode anexar um modelo do convite, mas pode criar o seu próprio", context);
                    }
                    else {
                        // Tapping the image that is already chosen clears it to an empty string,
                        // and any other tap makes this image the choice. Example: with "a.jpg"
                        // chosen, tapping "a.jpg" gives "" and tapping "b.jpg" gives "b.jpg".
                        if (((Invite) context).currentInvitation.get("image") != null && ((Invite) context).currentInvitation.get("image").toString().equals(items.get(getAdapterPosition()).get("image").toString())) {
                            ((Invite) context).currentInvitation.put("image", "");
                        }
                        else {
                            ((Invite) context).currentInvitation.put("image", items.get(getAdapterPosition()).get("image").toString());
                        }

                        ((Invite) context).hasUnsavedChanges = true;

                        // Redraws every row so the chosen badge leaves the old choice and appears
                        // on the new one.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Holder for the "[create]" entry; its button opens the gallery instead of choosing a
     * template.
     */
    public class CreateHolder extends RecyclerView.ViewHolder {
        Button createButton;
        TextView createTitle;
        public CreateHolder(View v) {
            super(v);
            createButton = v.findViewById(R.id.createButton);
            createTitle = v.findViewById(R.id.createTitle);

            createButton.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    //create a custom invitation by opening the invitations gallery
                    utils.openActivity("Invitations", "InvitationsGallery", context);
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An "image" value of exactly "[create]" gives type 1; onCreateViewHolder treats any
        // non-zero type as a create row.
        if (items.get(position).get("image") != null && items.get(position).get("image").toString().equals("[create]")) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (items.get(position).get("image") != null && items.get(position).get("image").toString().equals("[create]")) {
            CreateHolder createHolder = (CreateHolder) holder;
            createHolder.createButton.setText(utils.localize("CREAR", "CREATE", "CRIAR", context));
            createHolder.createTitle.setText(utils.localize("Crea tu invitación única", "Create your unique invitation", "Crie seu convite exclusivo", context));
            utils.styleButtonWithColor(createHolder.createButton, 76,218,100);
            utils.applyFont(createHolder.createButton, "bold", context);
            utils.applyFont(createHolder.createTitle, "regular", context);
        }
        else {
            final InvitationHolder invitationHolder = (InvitationHolder) holder;
            // Reset because holders are recycled: the badge is hidden and the old target is
            // dropped, so the callbacks ignore a load still running for the previous position.
            invitationHolder.chosenButton.setVisibility(View.INVISIBLE);
            invitationHolder.currentTarget = null;

            if (items.get(position).get("number") != null){//numbered templates use their image or the localized one, with a blank photo as fallback
                String imageSource = "";
                // A non-empty "image" wins; otherwise utils.localize picks between "imageEs",
                // "imageEn" and "imagePt".
                if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                    imageSource = items.get(position).get("image").toString();
                }
                else {
                    imageSource = utils.localize(items.get(position).get("imageEs").toString(), items.get(position).get("imageEn").toString(), items.get(position).get("imagePt").toString(), context);
                }

                // Hands UiHelper the host's pendingTargets list along with the name of the
                // fallback drawable. The badge stays hidden because numbered templates cannot be
                // chosen.
                utils.loadImageWithFallback(imageSource, "emptyfullscreenphoto", invitationHolder.image,((Invite) context).pendingTargets, true, context);
                invitationHolder.chosenButton.setVisibility(View.INVISIBLE);
            }
            else {//other images are loaded with Picasso
                Target target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        AppLog.debug(logTag, "bitmap onPrepare");
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppLog.debug(logTag, "bitmap loaded");
                        // A stale callback, from a load started before the holder was rebound,
                        // only removes itself from the pending list and leaves the view alone.
                        if (invitationHolder.currentTarget != this) {
                            if (((Invite) context).pendingTargets != null) {
                                ((Invite) context).pendingTargets.remove(this);
                            }
                            return;
                        }
                        BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
                        invitationHolder.image.setImageDrawable(bd);
                        //this removes the target from the array then the object can be reclaimed by the GC
                        if (((Invite) context).pendingTargets != null) {
                            ((Invite) context).pendingTargets.remove(this);
                        }
                        // The badge shows only after the bitmap arrives, and only when this row's
                        // image equals the chosen one.
                        if (((Invite) context).currentInvitation.get("image") != null && ((Invite) context).currentInvitation.get("image").toString().equals(items.get(position).get("image").toString())) {
                            invitationHolder.chosenButton.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        AppLog.debug(logTag, "bitmap failed:" + e);
                        if (invitationHolder.currentTarget != this) {
                            if (((Invite) context).pendingTargets != null) {
                                ((Invite) context).pendingTargets.remove(this);
                            }
                            return;
                        }
                        // Looks up the fallback drawable by name; an OutOfMemoryError while
                        // loading it is logged, and the image is left as it was.
                        int defaultImage = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", context.getPackageName());
                        try {
                            Drawable myImage = context.getResources().getDrawable(defaultImage);
                            invitationHolder.image.setImageDrawable(myImage);

                        }catch (OutOfMemoryError exp) {
                            AppLog.debug(logTag, "bitmap failed e:" + exp);
                        }
                        //this removes the target from the array then the object can be reclaimed by the GC
                        if (((Invite) context).pendingTargets != null) {
                            ((Invite) context).pendingTargets.remove(this);
                        }
                    }
                };
                //this hold a reference to the target so it doesn't get garbage collected before it has a chance to execute
                if (((Invite) context).pendingTargets != null) {
                    ((Invite) context).pendingTargets.add(target);
                }
                // Set before the load starts, because Picasso can call the target right away on a
                // memory-cache hit, and both callbacks check this field.
                invitationHolder.currentTarget = target;
                Picasso.get()
                        .load(items.get(position).get("image").toString())
                        .into(target);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any non-zero type inflates the create layout, and type 0 inflates the invitation layout.
        if (viewType != 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_item_invitation_create, parent, false);
            final RecyclerView.ViewHolder holder = new CreateHolder(view);
            return holder;
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_item_invitation, parent, false);
            final InvitationHolder holder = new InvitationHolder(view);
            return holder;
        }
    }
}
