/*
 * Renders the rows of one section's list from String[] entries, where index 0 is the title, 1 the
 * description, 2 an image URL and 3 the extra line. The constructor reads the section's flags and
 * the app-wide config once. It turns colours into ARGB strings, picks typefaces and builds the
 * icon colour filters. getView then picks one of three row layouts (video, highlight or standard)
 * and fills and colours its views from those precomputed fields. The layout choice and the later
 * styling and picture steps repeat the same video, highlight and Mercadolibre tests, so they must
 * be kept in step.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class TVCArrayAdapter extends ArrayAdapter<String[]> {

    private final Context context;
    private final ArrayList<String[]> labels;
    private Drawable mDrawable;
    private MainConfig appState;
    private Boolean isVideo,isMap, showPicture, showExtra;
    private boolean isML;
    private Typeface descTF, titleTF;
    /**
     * highlightItems marks the last row position that gets highlight styling in sections that are
     * neither video nor Mercadolibre.
     */
    private int opacity, descFontSize, titleFontSize, extraFontSize, highlightItems;
    private String oddBackColor, evenBackColor, titleColor,descColor,extraColor, descFontFace, titleFontFace, extraFontFace, titleAlphaColor, overlayText, borderColor;
    private String overlayTextExtra,overlayBackground;
    private ColorFilter cfExtra,cfOverlay;

    /**
     * section_pos indexes the app's section list and selects whose flags and highlight count
     * apply; an index outside that list throws at the first get.
     */
    public TVCArrayAdapter(Context context, ArrayList<String[]> labels, int section_pos) {
        super(context, R.layout.tvc_e_row, labels);
        this.context = context;
        this.labels = labels;
        this.isVideo = false;
        this.isMap = false;
        this.isML = false;
        this.showPicture = true;
        this.showExtra = true;
        this.appState = ((MainConfig)context.getApplicationContext());
        if ( this.appState.getWs().getSections().get(section_pos).getShowCellImage().equals("0") ){
            this.showPicture = false;
        }
        if ( this.appState.getWs().getSections().get(section_pos).getSubtype().equals("map") ){
            this.isMap = true;
        }
        if ( this.appState.getWs().getSections().get(section_pos).getSubtype().equals("video") ){
            this.isVideo = true;
        }
        // Either Mercadolibre section type sets isML, which later turns off highlighting, the
        // extra line and its icon.
        if ( this.appState.getWs().getSections().get(section_pos).getType().equals("MercadolibreItemsVC") ||
             this.appState.getWs().getSections().get(section_pos).getType().equals("MercadolibreVC") ){
            this.isML = true;
        }        
        // Row opacity is a fraction scaled to an alpha byte, so "0.8" becomes 204.
        this.opacity = (int) (Float.valueOf(this.appState.getWs().getConfig().getRowOpacity())*255);
        // OR-ing with 0x100 forces three hex digits, so substring(1) leaves a zero-padded
        // two-digit alpha: 204 gives "1cc" then "cc", and 5 gives "105" then "05". The result,
        // such as "#cc" followed by the six-digit config colour, is an #AARRGGBB string that
        // Color.parseColor accepts.
        this.oddBackColor = "#"+Integer.toHexString(this.opacity | 0x100).substring(1)+ this.appState.getWs().getConfig().getRowOddColor();
        this.evenBackColor = "#"+Integer.toHexString(this.opacity | 0x100).substring(1)+ this.appState.getWs().getConfig().getRowEvenColor();
        this.titleColor = "#" + this.appState.getWs().getConfig().getTitleFontColor();
        // Integer.toHexString(0x1CC) is "1cc", so the alpha prefix is "cc". It is put in front of
        // the six-digit config colour.
        this.titleAlphaColor = "#"+Integer.toHexString(0x1CC).substring(1)+ this.appState.getWs().getConfig().getTitleFontColor();
        this.descColor = "#"+this.appState.getWs().getConfig().getDescriptionFontColor();
        // 0x1BF gives alpha "bf" in front of the description colour.
        this.extraColor = "#"+Integer.toHexString(0x1BF).substring(1)+ this.appState.getWs().getConfig().getDescriptionFontColor();
        this.descFontFace = this.appState.getWs().getConfig().getDescriptionFont();
        this.titleFontFace = this.appState.getWs().getConfig().getTitleFont();
        this.extraFontFace = this.appState.getWs().getConfig().getDateFont();
        // getView compares positions with <=, so a value of 2 highlights positions 0, 1 and 2.
        this.highlightItems = Integer.valueOf(this.appState.getWs().getSections().get(section_pos).getHighlightItems());
        this.overlayTextExtra = "#"+Integer.toHexString(0x1BF).substring(1)+ this.appState.getWs().getConfig().getOverlayText();
        this.overlayText = "#"+this.appState.getWs().getConfig().getOverlayText();
        this.overlayBackground = "#"+Integer.toHexString(0x1CC).substring(1)+ this.appState.getWs().getConfig().getOverlayBackground();
        this.borderColor = "#"+this.appState.getWs().getConfig().getBorderColor();
        // Each configured face must exist as assets/fonts/<name>.ttf, and a missing one falls back
        // to Verdana; if listing the folder throws, the configured names are kept unchanged.
        try{
            if(!Arrays.asList(context.getAssets().list("fonts")).contains(this.descFontFace+".ttf"))
                this.descFontFace = "Verdana";

            if(!Arrays.asList(context.getAssets().list("fonts")).contains(this.titleFontFace+".ttf"))
                this.titleFontFace = "Verdana";

            if(!Arrays.asList(context.getAssets().list("fonts")).contains(this.extraFontFace+".ttf"))
                this.extraFontFace = "Verdana";
        }catch(IOException e){
          e.printStackTrace();
        }
        this.descTF = Typeface.createFromAsset(context.getAssets(), "fonts/"+this.descFontFace+".ttf");
        this.titleTF = Typeface.createFromAsset(context.getAssets(), "fonts/"+this.titleFontFace+".ttf");
        // Sizes are parsed as floats and truncated, so "14.5" becomes 14.
        this.descFontSize = (int) Float.parseFloat(this.appState.getWs().getConfig().getDescriptionFontSize());
        this.titleFontSize = (int) Float.parseFloat(this.appState.getWs().getConfig().getTitleFontSize());
        // The extra line uses a fixed size rather than a config value.
        this.extraFontSize = 12;
        // Both filters are built once and shared by every row; MULTIPLY tints the icon by the
        // semi-transparent extra or overlay text colour.
        this.cfExtra = new PorterDuffColorFilter(Color.parseColor(this.extraColor), PorterDuff.Mode.MULTIPLY);
        this.cfOverlay = new PorterDuffColorFilter(Color.parseColor(this.overlayTextExtra), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = null;

        // Video sections always use the video layout; otherwise rows up to highlightItems get the
        // highlight layout unless the section is Mercadolibre.
        if (this.isVideo){
            rowView = inflater.inflate(R.layout.video_e_row, parent, false);
        } else {
            if (position <=  this.highlightItems && ! this.isML) {
              rowView = inflater.inflate(R.layout.highlight_row, parent, false);
            } else {
              rowView = inflater.inflate(R.layout.tvc_e_row, parent, false);
            }
        }
        RelativeLayout rowContainer = (RelativeLayout) rowView.findViewById(R.id.row_container);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setText(labels.get(position)[0]);
        textView.setTextSize(this.titleFontSize); 
        textView.setTypeface(this.titleTF);
        // Position 0 is the first row, so the odd colour goes on even positions; highlight rows
        // replace this background further down.
        if(position % 2 == 0)
            rowContainer.setBackgroundColor(Color.parseColor(this.oddBackColor));
        else
            rowContainer.setBackgroundColor(Color.parseColor(this.evenBackColor));

        if (this.isVideo){
            textView.setTextColor(Color.parseColor(this.titleAlphaColor));
            LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
            // The border's background is cast to GradientDrawable to draw a 1 px stroke in the
            // config border colour; highlight rows get no stroke.
            GradientDrawable bgShape = (GradientDrawable)border.getBackground();
            bgShape.setStroke(1, Color.parseColor(this.borderColor));
        } else {
            if (position <=  this.highlightItems && ! this.isML) {
              textView.setTextColor(Color.parseColor(this.overlayText));
              rowContainer.setBackgroundColor(Color.parseColor(this.overlayBackground));
            } else {
              textView.setTextColor(Color.parseColor(this.titleColor));
              LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
              GradientDrawable bgShape = (GradientDrawable)border.getBackground();
              bgShape.setStroke(1, Color.parseColor(this.borderColor));
            }
        }

        if (! this.isVideo){
            EllipsizingTextView textViewExtra = (EllipsizingTextView) rowView.findViewById(R.id.extra_info);
            ImageView iconitoView = (ImageView) rowView.findViewById(R.id.iconito);
            // showExtra is only ever set to true, so it is Mercadolibre rows that hide the extra
            // text and its icon.
            if (this.showExtra && ! this.isML ) {
                textViewExtra.setText(labels.get(position)[3]);  // extra
                textViewExtra.setTextSize(this.extraFontSize);
                textViewExtra.setTypeface(this.descTF);
            } else {
                textViewExtra.setVisibility(View.GONE);
                iconitoView.setVisibility(View.GONE);
            }        
            // The small icon beside the extra text is a map icon for map sections and a clock
            // otherwise.
            if (this.isMap) {
                mDrawable = context.getResources().getDrawable(R.drawable.ic_map);
            } else {
                mDrawable = context.getResources().getDrawable(R.drawable.ic_clock);
            }
            // Highlight rows tint the icon with the overlay filter and leave the description
            // unset; standard rows fill the description from index 1.
            if (position <=  this.highlightItems && ! this.isML) {
              textViewExtra.setTextColor(Color.parseColor(this.overlayTextExtra));
              // mutate() gives this drawable its own state, so the colour filter does not carry
              // over to other drawables loaded from the same resource.
              mDrawable.mutate().setColorFilter(this.cfOverlay);
            } else {
              textViewExtra.setTextColor(Color.parseColor(this.extraColor));

              EllipsizingTextView textViewDesc = (EllipsizingTextView) rowView.findViewById(R.id.description);
              textViewDesc.setTextColor(Color.parseColor(this.descColor));
              textViewDesc.setText(labels.get(position)[1]);  // description
              textViewDesc.setTextSize(this.descFontSize);
              textViewDesc.setTypeface(this.descTF);
              mDrawable.mutate().setColorFilter(this.cfExtra);
            }
            iconitoView.setImageDrawable(mDrawable);
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
        // Standard picture rows load index 2 with the app icon as placeholder. Otherwise a
        // non-empty URL is still loaded, with a pixel placeholder, for video, picture or
        // Mercadolibre sections. For example, a highlighted row in a section with pictures takes
        // this second path. A section with pictures off that is neither video nor Mercadolibre
        // hides the image.
        if (! this.isVideo && this.showPicture && ! this.isML && position > this.highlightItems) {
            UrlImageViewHelper.setUrlDrawable(imageView, labels.get(position)[2], R.drawable.icon);
        } else {
            if ((this.isVideo || this.showPicture || this.isML) && ! labels.get(position)[2].equals("")){
              UrlImageViewHelper.setUrlDrawable(imageView, labels.get(position)[2], R.drawable.pixel);
            } else {
              imageView.setVisibility(View.GONE);
            }
        }
        return rowView;
    }
}
