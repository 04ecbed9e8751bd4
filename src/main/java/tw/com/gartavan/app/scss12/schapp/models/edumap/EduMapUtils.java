/*
 * Static helpers for an education map screen. They look up cities, nodes and UUIDs in shared
 * static JSON collections, start dial and navigation intents, reverse-geocode a point, and build
 * marker icons and info labels from views. The static fields region, cities, nodeList and uuidList
 * are shared state that other code must fill before the lookups run; until then every lookup falls
 * through to its empty or -1 result. navigateTo relies on findCityById and region to build its
 * address, and createMarkerIcon relies on findNode to pick its icon and text color.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import app.util.DateTools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.MapRecordStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageTools;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class EduMapUtils {
    static final int[] markerIcons = {
            R.drawable.icon_location2,
            R.drawable.icon_phone_blue,
            R.drawable.icon_earth
    };

    static final String[] infoKeys = {
            "croad",
            "contact_tel",
            "main_url"
    };

    /**
     * Prefix placed before the city name and road when navigateTo composes an address; it stays
     * empty until set elsewhere.
     */
    static String region = "";
    /**
     * City entries read by findCityById and findCityByName through their city_id and city keys.
     */
    static JSONArray cities = new JSONArray();
    /**
     * Root nodes searched by findNode; each may carry a sub_list array of child nodes with their
     * own no key.
     */
    static List<JSONObject> nodeList = new ArrayList<>();
    static JSONArray uuidList = new JSONArray();
    static LatLng defaultLatLng;


    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; the number is appended to tel: as given.
     */
    static void dialPhone(Context ctx, String number) {
        var intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        ctx.startActivity(intent);
    }


    /**
     * Saves the entry to MapRecordStore with the current timestamp, then navigates to a text
     * address rather than to the coordinates.
     */
    static void navigateTo(Context ctx, JSONObject data) {
        double lat = data.optDouble("latitude");
        double lon = data.optDouble("longitude");
        String cityId = data.optString("ccity_id");
        String road = data.optString("croad");
        String city = findCityById(cityId).optString("city");
        // For example, region "A", city "B" and road "C" give "ABC"; an unknown city id yields an
        // empty city object, so the address becomes region plus road.
        String addr = String.format("%s%s%s", region, city, road);
        MapRecordStore.getInstance(ctx).saveOrUpdate(data, DateTools.currentTimestamp(14));

        var uri = Uri.parse(String.format("google.navigation:q=%s", addr));
        var mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        mapIntent.setPackage("com.google.android.apps.maps");

        // Falls back to the Maps website in a browser when no installed app handles the
        // google.navigation intent, instead of letting startActivity fail.
        if (mapIntent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(mapIntent);
        }
        else {
            String url = String.format("https://www.google.com.tw/maps/dir//%s", addr);
            var webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            ctx.startActivity(webIntent);
        }
    }


    /**
     * Returns the first city whose city_id equals id, or a new empty JSONObject so callers can
     * chain optString without a null check; a null id matches nothing.
     */
    static JSONObject findCityById(String id) {
        for(int i = 0; i < cities.length(); i++) {
            var obj = cities.optJSONObject(i);
            if(obj.optString("city_id").equals(id))
                return obj;
        }
        return new JSONObject();
    }


    static JSONObject findCityByName(String name) {
        for(int i = 0; i < cities.length(); i++) {
            var obj = cities.optJSONObject(i);
            if(obj.optString("city").equals(name))
                return obj;
        }
        return new JSONObject();
    }


    static LatLng getLatLng(String cid) {
        switch (cid) {
            case "01":
                return new LatLng(25.0113945, 121.4662121);
            case "31":
                return new LatLng(25.0113945, 121.4662121);
        }
        return new LatLng(25.0113945, 121.4662121);
    }


    /**
     * Returns the position of the first uuidList entry whose uuid key equals uuid, or -1 when none
     * does; uuid must not be null because equals is called on it.
     */
    static int indexOfUuid(String uuid) {
        for(int i = 0; i < uuidList.length(); i++) {
            var obj = uuidList.optJSONObject(i);
            String item = obj.optString("uuid");
            if(uuid.equals(item))
                return i;
        }
        return -1;
    }


    /**
     * Roots are matched on no; a blank subNo (null, empty or whitespace) or a root without
     * sub_list returns the root itself. Otherwise the root's sub_list is searched, and if no child
     * matches, later roots with the same no are still tried. For example findNode("2", "5")
     * returns child 5 under root 2, while findNode("2", null) returns root 2. No match gives an
     * empty JSONObject.
     */
    static JSONObject findNode(String no, String subNo) {
        for(int i = 0; i < nodeList.size(); i++) {
            JSONObject root = nodeList.get(i);
            String rootNo = root.optString("no");
            JSONArray subList = root.optJSONArray("sub_list");

            if(rootNo.equals(no)) {
                if(StringUtil.isBlank(subNo) || subList == null)
                    return root;

                for(int j = 0; j < subList.length(); j++) {
                    JSONObject sub = subList.optJSONObject(j);
                    String key = sub.optString("no");
                    if (key.equals(subNo))
                        return sub;
                }
            }
        }
        return new JSONObject();
    }


    /**
     * Geocoder.getFromLocation blocks while it looks up the point, so this belongs off the main
     * thread; up to 100 results are requested but only the first is returned.
     */
    static Address reverseGeocode(Context ctx, final double lat, final double lon) {

        try {
            final Geocoder gc = new Geocoder(ctx, Locale.TAIWAN);
            final List<Address> list = gc.getFromLocation(lat, lon, 100);
            // An empty result list makes get(0) throw, which the catch turns into a null return,
            // as it does for lookup or I/O failures.
            final Address loc = list.get(0);
            return loc;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Looks up the root node only, since subNo is null, and uses its marker_imgname and
     * marker_title_color_hex; a missing node gives empty strings, so the default red marker is
     * chosen.
     */
    static BitmapDescriptor createMarkerIcon(Context ctx, String nodeNo, String clsname) {

        var node = findNode(nodeNo, null);
        String iconName = node.optString("marker_imgname");
        String clsColor = node.optString("marker_title_color_hex");
        int imgId;

        switch (iconName) {
            case "edumap_marker_icon_school":
                imgId = R.drawable.icon_marker_school;
                break;
            case "edumap_marker_icon_culture":
                imgId = R.drawable.icon_marker_cultural;
                break;
            case "edumap_marker_icon_exercise":
                imgId = R.drawable.icon_marker_exercise;
                break;
            case "edumap_marker_icon_library":
                imgId = R.drawable.icon_marker_lib;
                break;
            case "edumap_marker_icon_after_tutoring":
                imgId = R.drawable.icon_marker_cram;
                break;
            default:
                imgId = R.drawable.icon_map_marker_red2;
                break;
        }

        var wrapper = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.item_edumap2, null);
        var tv = (AlleTextView) wrapper.findViewById(R.id.tv);
        var iconView = (ImageView) wrapper.findViewById(R.id.img);
        tv.setText(clsname);
        // The color is stored without the leading #; an empty or malformed value makes parseColor
        // throw IllegalArgumentException, which is not caught here.
        tv.setTextColor(Color.parseColor("#" + clsColor));
        iconView.setImageResource(imgId);
        wrapper.setDrawingCacheEnabled(true);
        wrapper.buildDrawingCache(true);

        // The inflated, unattached layout is turned into a bitmap sized by the pic_size_5 and
        // pic_size_6 dimensions, which then becomes the map marker image.
        final Bitmap bmp = ImageTools.viewToBitmap(
                (int) ctx.getResources().getDimension(R.dimen.pic_size_5),
                (int) ctx.getResources().getDimension(R.dimen.pic_size_6),
                wrapper
        );

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }


    /**
     * color must include the leading #, unlike the marker color; the same margin_half dimension
     * sets all four margins and the elevation.
     */
    static AlleTextView createInfoTextView(Context ctx, String text, String color) {
        int pad = (int)ctx.getResources().getDimension(R.dimen.margin_half);
        var params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad, pad, pad);

        var tv = new AlleTextView(ctx);
        tv.setLayoutParams(params);
        tv.setTextSize(12);
        tv.setText(text);
        tv.setTextColor(Color.parseColor(color));
        tv.setBackgroundResource(R.drawable.pub_stroke_white4);
        tv.setElevation(pad);
        return tv;
    }
}
