/*
 * Turns a JSON response that lists a user's items into one inflated row per item, appended to the
 * given LinearLayout, and returns how many items the response held. Each row gets an icon and a
 * tag that depend on the item type, plus the title, a picture marker and the creation time. All
 * rows share one click listener, which can read the tag to tell the rows apart. A caller may pass
 * a StringBuilder to learn whether the server reports more items.
 */
package cc.dallano.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dallano.R;
import cc.dallano.constant.MyItemType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalItemView {

    /**
     * Returns the item count, or -1 for null or empty input or for any missing or mistyped JSON
     * field. If a field fails partway through, the rows added before the failure stay in the
     * container. hasMoreStr gets "true" or "false" appended after whatever it already holds.
     */
    public static int parse(String resultContent, Context context, LinearLayout container,
                               View.OnClickListener itemViewListener, StringBuilder hasMoreStr) {
        if (resultContent == null || resultContent.length() == 0 ||
            context == null || container == null) {
            return -1;
        }

        int res;
        // The three drawables are loaded once per call, and every row built in this call shares
        // them.
        Drawable bitmapFootprint = context.getResources().getDrawable(R.drawable.map_blue_small);
        Drawable bitmapActivity = context.getResources().getDrawable(R.drawable.flag_small);
        Drawable bitmapStatus = context.getResources().getDrawable(R.drawable.status);
        try {
            JSONObject jsonObject = new JSONObject(resultContent);
            JSONArray items = jsonObject.getJSONArray("myItemsList");
            LayoutInflater myInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The count is the array length, so three items give 3. An empty array gives 0 and
            // adds no views, but the more flag is still appended.
            res = items.length();
            if (hasMoreStr != null) {
                hasMoreStr.append(jsonObject.getBoolean("itemHasMore"));
            }

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                // The row is inflated without a parent and joins the container only at addView
                // below.
                View view = myInflater.inflate(R.layout.personal_item, null);

                int type = item.getInt("myItemType");
                int id = item.getInt("itemId");
                // Coordinates are read for every item, though only status rows use them, so a
                // missing coordinate aborts the whole parse.
                int lat = item.getInt("itemLat");
                int lng = item.getInt("itemLon");
                String title = item.getString("itemTitle");

                ImageView img = (ImageView) view.findViewById(R.id.personal_item_image);
                // Footprint and activity rows are tagged {type, id}, and status rows {type, lat,
                // lng, title}; an FP item with id 42 gives {"<FP value>", "42"}. Other types get
                // no tag and no icon, so the listener must check the tag before using it.
                switch (type) {
                    case MyItemType.FP:
                        img.setBackgroundDrawable(bitmapFootprint);
                        view.setTag(new String[]{Integer.toString(type), Integer.toString(id)});
                        break;
                    case MyItemType.ACT:
                        view.setTag(new String[]{Integer.toString(type), Integer.toString(id)});
                        img.setBackgroundDrawable(bitmapActivity);
                        break;
                    case MyItemType.MY_STATUS:
                        view.setTag(new String[]{Integer.toString(type),
                                Integer.toString(lat), Integer.toString(lng), title});
                        img.setBackgroundDrawable(bitmapStatus);
                        break;
                    default:
                        break;
                }

                TextView tv = (TextView) view.findViewById(R.id.personal_item_title);
                tv.setText(title);
                ImageView hasImageView = (ImageView) view.findViewById(R.id.personal_has_image);
                // The marker is only ever made visible here, so its hidden state comes from the
                // layout.
                if (item.getBoolean("itemHasPic")) {
                    hasImageView.setVisibility(View.VISIBLE);
                }

                //set date
                TextView distanceView = (TextView) view.findViewById(R.id.personal_item_distance);
                distanceView.setText(item.getString("itemCreateTime"));

                view.setOnClickListener(itemViewListener);
                container.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return res;
    }
}
