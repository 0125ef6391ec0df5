/*
 * Turns a friends-page JSON reply into clickable rows. parse reads the friends array and the
 * has-more flag, then inflates one friend_item per entry. It fills each row with the photo, which
 * ImageManager loads into the ImageView, the nickname with a gender icon, the status, and the
 * footprint and activity counts. Each row gets the caller's shared click listener and is appended
 * to the container in reply order, after any rows already there.
 */
package cc.dallano.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dallano.R;
import cc.dallano.constant.ZzConstants;
import cc.dallano.constant.jsonformat.FriendList;
import cc.dallano.core.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a container with one friend_item row per friend of a friends page, as PersonalItemView
 * does for items. Each row's tag is {personalId}.
 */
public class PersonalFriendView {

	/** Returns the number of rows added, or -1 on bad input; appends "true"/"false" to hasMoreStr. */
	public static int parse(String resultContent, Context context, LinearLayout container,
			View.OnClickListener friendViewListener, StringBuilder hasMoreStr) {
		// The -1 for bad input comes before anything is touched. A null hasMoreStr or a null
		// listener is allowed.
		if (resultContent == null || resultContent.length() == 0 || context == null || container == null) {
			return -1;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultContent);
			JSONArray friends = jsonObject.getJSONArray(FriendList.FRIENDS_LIST);
			if (hasMoreStr != null) {
				// hasMoreStr is appended to, not replaced, so reusing one builder across pages
				// gives "truefalse" and the like. The flag is read before any row is made, so a
				// reply without it adds no rows.
				hasMoreStr.append(jsonObject.getBoolean(FriendList.HAS_MORE));
			}
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < friends.length(); ++i) {
				JSONObject friend = friends.getJSONObject(i);
				View view = inflater.inflate(R.layout.friend_item, null);

				ImageView image = (ImageView) view.findViewById(R.id.friend_image);
				ImageManager.getImgManager(context).GetBitmap(image, friend.getString(FriendList.FRIEND_PHOTO));

				TextView name = (TextView) view.findViewById(R.id.friend_name);
				name.setText(friend.getString(FriendList.FRIEND_NICK));
				String sex = friend.getString(FriendList.FRIEND_SEX);
				// Any sex value other than the two constants gets resource 0, which clears the
				// left drawable instead of keeping an icon from before.
				int sexIcon = sex.equals(ZzConstants.GENDER_MALE) ? R.drawable.male
						: sex.equals(ZzConstants.GENDER_FEMALE) ? R.drawable.female : 0;
				name.setCompoundDrawablesWithIntrinsicBounds(sexIcon, 0, 0, 0);

				((TextView) view.findViewById(R.id.friend_status)).setText(friend.getString(FriendList.FRIEND_STATUS));
				((TextView) view.findViewById(R.id.friend_fp)).setText("足迹 " + friend.getInt(FriendList.FRIEND_FP));
				((TextView) view.findViewById(R.id.friend_act)).setText("活动 " + friend.getInt(FriendList.FRIEND_ACT));

				// The tag is a one-element String[], not a String, so code reading it back must
				// cast to String[] and take element 0.
				view.setTag(new String[] { friend.getString(FriendList.FRIEND_ID) });
				view.setOnClickListener(friendViewListener);
				container.addView(view);
			}
			// This is the size of this page alone, so an empty friends array returns 0, unlike the
			// -1 for bad input. A JSONException in the third entry returns -1, but the first two
			// rows stay in the container.
			return friends.length();
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
