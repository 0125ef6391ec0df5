/*
 * Image sizes: square avatars at 40 and 80, square item thumbnails at 70, and a detail image width
 * of 120 that has no matching height.
 */
package cc.dallano.constant;

public interface ZzImgProcessing {

	/**
	 * 头像小图片宽度和高度
	 */
	int AVATAR_THUMBNAIL_WIDTH =40 ;
	int AVATAR_THUMBNAIL_HEIGHT = 40;

	/**
	 * 头像大图片宽度和高度
	 */
	int AVATAR_HEADSHOT_WIDTH = 80 ;
	int AVATAR_HEADSHOT_HEIGHT = 80;

	/**
	 * 缩略图高度和宽度
	 */
	int ITEM_THUMBNAIL_WIDTH =70 ; 
	int ITEM_THUMBNAIL_HEIGHT = 70;
	
	/**
	 * 详情图片宽度
	 */
	int ITEM_DETAIL_IMAGE_WIDTH =120 ;

}
