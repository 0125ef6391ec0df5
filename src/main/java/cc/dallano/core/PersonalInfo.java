/*
 * Holds one user's profile as the app shows it: identity and display fields, counters,
 * coordinates, status, a permission value, a friend flag and an ItemComments block. parseFromJson
 * builds an instance from a server JSON string. It uses the ten-argument constructor, then setters
 * for the friend count and coordinates, and returns null when any required key fails.
 * writeToParcel and the private Parcel constructor carry a subset of the fields across a Parcel,
 * and CREATOR links the two. reparseCommentFromJson hands later comment JSON to the held
 * ItemComments.
 */
package cc.dallano.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo implements Parcelable {
    private String id;
    
    private String nickName;
    
    private String photoUrl;
    
    private String sex;
    
    private int footprintNum;
    
    private int activityNum;
    
    private int friendNum;

    /**
     * Coordinates are whole numbers; parseFromJson truncates the JSON doubles into them.
     */
    private int userLat;
    private int userLng;

    String status;

    int locationPermission;
    
    private int age;
    
    boolean isFriend;
    
    /**
     * Null for instances rebuilt from a Parcel, and in that case reparseCommentFromJson does
     * nothing.
     */
    ItemComments itemComments;
    
    public void setActivityNum(int activityNum) {
        this.activityNum = activityNum;
    }
    
    public int getFriendNum() {
        return friendNum;
    }
    
    public void setFriendNum(int friendNum) {
        this.friendNum = friendNum;
    }
    
    public int getUserLat() {
		return userLat;
	}

	public void setUserLat(int userLat) {
		this.userLat = userLat;
	}

	public int getUserLng() {
		return userLng;
	}

	public void setUserLng(int userLng) {
		this.userLng = userLng;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getLocationPermission() {
		return locationPermission;
	}

	public void setLocationPermission(int locationPermission) {
		this.locationPermission = locationPermission;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }
    
    public boolean isFriend() {
        return isFriend;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getNickName() {
        return nickName;
    }
    
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    
    public String getPhotoUrl() {
        return photoUrl;
    }
    
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
    
    public String getSex() {
        return sex;
    }
    
    public void setSex(String sex) {
        this.sex = sex;
    }
    
    public int getFootprintNum() {
        return footprintNum;
    }
    
    public void setFootprintNum(int num) {
        this.footprintNum = num;
    }

    public int getActivityNum() {
        return activityNum;
    }

    /**
     * Writes activityNum, so this method and setActivityNum change the same counter; no separate
     * comment count is kept.
     */
    public void setCommentNum(int commentNum) {
        this.activityNum = commentNum;
    }
    
    public ItemComments getComments() {
        return itemComments;
    }
    
    public void setComments(ItemComments comments) {
        this.itemComments = comments;
    }
    
    /**
     * Friend count, age and coordinates are not parameters and stay 0 until set, as parseFromJson
     * does for three of them.
     */
    public PersonalInfo(String id, String nickName, String sex, String photoUrl, int footprintNum,
            int activityNum, String status, int locationPermission, ItemComments comments, boolean isFriend) {
        this.id = id;
        this.nickName =  nickName;
        this.sex = sex;
        this.photoUrl = photoUrl;
        this.footprintNum = footprintNum;
        this.activityNum = activityNum;
        this.itemComments = comments;
        this.isFriend = isFriend;
        this.status = status;
        this.locationPermission = locationPermission;
    }
    
    public PersonalInfo(String nickName, String sex, String photoUrl, int footprintNum,
            int activityNum, String status, int locationPermission, ItemComments comments, boolean isFriend) {

        // Delegates with an empty string as the id.
        this("",nickName, sex, photoUrl, footprintNum, activityNum, status, locationPermission, comments, isFriend);
    }
    
    /**
     * Reads in exactly the order writeToParcel writes. isFriend, userLat, userLng and itemComments
     * are not in the parcel, so they come back as false, 0, 0 and null.
     */
    private PersonalInfo(Parcel in) {
        
        this.id = in.readString();
        this.nickName = in.readString();
        this.photoUrl = in.readString();
        this.sex = in.readString();
        this.footprintNum = in.readInt();
        this.activityNum = in.readInt();
        this.friendNum = in.readInt();
        this.status = in.readString();
        this.locationPermission = in.readInt();
        this.age = in.readInt();

    }
    
    /**
     * Each get call throws JSONException when its key is missing or has the wrong type. That lands
     * in the outer catch, so the method returns null and callers must check for it.
     */
    public static PersonalInfo parseFromJson(String jsonResult) {
        PersonalInfo personinfo = null;
        try {
            JSONObject jsonobject = new JSONObject(jsonResult);
            String id =  jsonobject.getString("personalId");
            String nick_name = jsonobject.getString("nickname");
            String sex = jsonobject.getString("sex");
            String photoUrl = jsonobject.getString("photoUrl");
            int footprintNum = jsonobject.getInt("footPrintNum");
            int activityNum = jsonobject.getInt("activityNum");
            boolean isFriend = jsonobject.getBoolean("isFriend");
            String myStatus = jsonobject.getString("myStatus");
            int locationPermission = jsonobject.getInt("locationPermission");

            // Read as a double and cast, which truncates toward zero: 31.87 becomes 31 and -0.5
            // becomes 0.
            int userLat = (int) jsonobject.getDouble("userLat");
            // The JSON key is userLon, while the field is userLng.
            int userLng = (int) jsonobject.getDouble("userLon");
            int friendsNum = (int) jsonobject.getDouble("friendsNum");
            JSONArray jsonArray = jsonobject.getJSONArray("comments");
            ArrayList<Comment> comments = new ArrayList<Comment>();
            if (jsonArray != null) {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    // A malformed comment entry is printed and skipped while the rest still load;
                    // an array of four with the second entry bad yields three comments.
                    try {
                        comments.add(Comment.parseFromJson(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // These three keys are required as well, so a missing one discards the whole profile
            // even after the comments have parsed.
            boolean hasMoreComments = jsonobject.getBoolean("hasMoreComments");
            String moreCommentsText = jsonobject.getString("moreCommentsText");
            String moreCommentsUrl = jsonobject.getString("moreCommentsUrl");

            
            personinfo = new PersonalInfo(id, nick_name, sex, photoUrl, footprintNum, activityNum, myStatus, locationPermission,
                    new ItemComments(comments, hasMoreComments, moreCommentsText, moreCommentsUrl), isFriend);
            // Applied after construction because the constructor has no parameters for these
            // values.
            personinfo.setFriendNum(friendsNum);
            personinfo.setUserLat(userLat);
            personinfo.setUserLng(userLng);

        } catch (JSONException e) {
            Log.e("ZOZOU","PersonalInfo parse Failed",e);
        }
         
        return personinfo;
    }
    
    public void reparseCommentFromJson(String jsonResult,boolean needinsert) {
        // Without a comments block the JSON is ignored; needinsert passes through unchanged to
        // ItemComments.updateFromJson.
        if (itemComments != null) {
            itemComments.updateFromJson(jsonResult, needinsert);
        }
    }
    
    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout, so adding or reordering a field needs the same change
        // in the Parcel constructor.
        out.writeString(id);
        out.writeString(nickName);
        out.writeString(photoUrl);
        out.writeString(sex);
        out.writeInt(footprintNum);
        out.writeInt(activityNum);
        out.writeInt(friendNum);
        out.writeString(status);
        out.writeInt(locationPermission);
        out.writeInt(age);

    }
    public static final Parcelable.Creator<PersonalInfo> CREATOR = new Parcelable.Creator<PersonalInfo>() {
        public PersonalInfo createFromParcel(Parcel in) {
            return new PersonalInfo(in);
        }
        
        public PersonalInfo[] newArray(int size) {
            return new PersonalInfo[size];
        }
    };
    
}
