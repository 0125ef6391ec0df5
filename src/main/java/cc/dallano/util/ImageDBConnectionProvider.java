/*
 * Stores downloaded images as BLOBs in one SQLite table, keyed by a filtered form of their URL.
 * insertTable and queryTable filter the URL in the same way, so both look up the same key.
 * removeImgIfNeeded trims the oldest rows to keep within ImageManager.CACHE_SIZE. clearImageDB
 * drops the table and rebuilds it through createTable. Every method reaches the database through
 * the same DatabaseHelper.
 */
package cc.dallano.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cc.dallano.core.ImageManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据库连接
 */
public class ImageDBConnectionProvider {
	/**
	 * Database file name handed to DatabaseHelper with version 1.
	 */
	private final String dbName = "ZOZOU_IMG_DB";
	private final String tableName = "ZOZOU_IMG_TABLE";
	private final String urlColumn = "imgUrl";
	private final String imgColumn = "img";
	
	//正则表达式对字符串进行过滤  
	private final String regEx ="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？-]";  	
	/**
	 * Shared by all methods; getWritableDatabase opens the database on first use.
	 */
	DatabaseHelper dbHelper;
	public ImageDBConnectionProvider(Context ctx){
		//创建或打开一个名为ZOZOU_IMG_DB的数据库。
		dbHelper = new DatabaseHelper(ctx, dbName, null, 1);
	}

	public SQLiteDatabase getConnection() {
		return dbHelper.getWritableDatabase();
	}

	public void closeConnection() {
		// Opens the database if it is not already open, only to close it.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
	
	
	/**
	 * 判断数据库表是否存在
	 * @param tablename
	 * @return
	 */
    public boolean isTableExits(String tablename) {
        boolean result = false;
        int xcount = 0;
        String sql = "select count(*) xcount  from sqlite_master where type='table' and name=?";

    	 SQLiteDatabase db = dbHelper.getWritableDatabase();
    	 Cursor cursor = db.rawQuery(sql, new String[] { tablename });
    	 if (cursor != null) {
    		 if (cursor.moveToFirst()) {
    			 // With no row, xcount stays 0 and the method answers false.
    			 xcount = cursor.getInt(cursor.getColumnIndex("xcount"));
    		 }
    		 cursor.close();
    	 }
    	 if (xcount != 0) {
    		 result = true;
    	 }
         return result;
    }
    /**
     * 创建 表
     */
	public void createTable(){
		// No key or unique constraint, so repeated inserts of one URL leave several rows.
		String createTableSql="CREATE TABLE IF NOT EXISTS "+tableName+" ("+urlColumn+" TEXT,"+imgColumn+" BLOB);";
		dbHelper.getWritableDatabase().execSQL(createTableSql);
	}
	
	
	/**
	 * 过滤字符串
	 * @param src
	 * @return
	 */
	private String StringFilter(String src)   {       
		// 清除掉所有特殊字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(src);
		return m.replaceAll("").trim();
	}
	
	/**
	 * 查询表
	 * @param imgUrl
	 * @return
	 */
	public  Bitmap queryTable(String imgUrl)
	{
		//对字符串进行过滤
		String url = StringFilter(imgUrl);
		
		String sqlquery="select * from "+tableName+" where "+urlColumn+"= '"+url+"'"; 
		Bitmap imgBitmap=null;
		Cursor cursor=getConnection().rawQuery(sqlquery, null);
		if(cursor!=null){
			if(cursor.getCount()>0){
				// When several rows match, only the first is read.
				cursor.moveToFirst();
				byte[] imgData;
				try{
					imgData = cursor.getBlob(cursor.getColumnIndex(imgColumn));
				}catch(IllegalStateException e){
					//提前关闭Cursor对象cursor
					cursor.close();
	                return null;
				}
				// Gives null if the stored bytes are no image the decoder can read.
				imgBitmap=BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			}
			//关闭Cusor对象cursor
			cursor.close();
		}

		return imgBitmap;
	}
	
	/**
	 * Makes room for one more image: when the table holds ImageManager.CACHE_SIZE images or more,
	 * the oldest go.
	 */
	public void removeImgIfNeeded(){
		SQLiteDatabase db = getConnection();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		if (count >= ImageManager.CACHE_SIZE) {
			// With a table of CACHE_SIZE+2 rows, the three lowest rowids are removed, leaving
			// CACHE_SIZE-1 rows so the next insert fits.
			db.execSQL("DELETE FROM " + tableName + " WHERE rowid IN (SELECT rowid FROM " + tableName
					+ " ORDER BY rowid LIMIT ?)", new Object[] { count - ImageManager.CACHE_SIZE + 1 });
		}
	}
	
	/**
	 * 计算图片库的大小，若大小为-1则失败，若大于零则成功。
	 * @return 返回图片库的大小，单位为byte
	 */
	public long getImageDBSize(){
		long size=-1L;
		try{
			File file=new File(getConnection().getPath());
			// File.length gives 0, not -1, for a path with no file.
			size=file.length();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return size;
	}
	
	/**
	 * 清除图片库内的数据
	 */
	public void clearImageDB(){
		try{
			String dropTableSql="DROP TABLE "+tableName;
			// If the table does not exist, DROP throws, and the catch skips createTable.
			getConnection().execSQL(dropTableSql);
			createTable();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * insert into table
	 * @param imageUrl
	 * @param data 图片的字节流
	 */
	public void insertTable(String imageUrl,byte[] data){
		if(data==null) 
			return;
		try{
			ContentValues cv=new ContentValues();
			cv.put(urlColumn,StringFilter(imageUrl));
			cv.put(imgColumn, data);
			// An OutOfMemoryError during insert is caught, and the image is simply not stored.
			dbHelper.getWritableDatabase().insert(tableName, null, cv);
		}catch(OutOfMemoryError ex){
		}
	}
}
