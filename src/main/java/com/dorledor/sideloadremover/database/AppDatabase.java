/*
 * Stores the scanned app list in one SQLite table, one row per package, holding its label, a
 * whitelist flag kept as an integer and the icon as PNG bytes. Callers write the whole list with
 * saveApps, which empties the table first, then read it back with getAllApps or getUncheckedApps,
 * and flip single flags with updateChecked. Icons pass through drawableToBytes on the way in and
 * bytesToDrawable on the way out. The latter uses the static context set by the constructor, so an
 * instance must be built before any icon is decoded.
 */
package com.dorledor.sideloadremover.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorledor.sideloadremover.model.AppInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Set by every constructor call and read by bytesToDrawable for its resources, so the last
     * instance built decides which context is used.
     */
    public static Context appContext;

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "SideLoadAppsDB.db";

    // Table Names
    private static final String TABLE_APPS = "SideLoadApps";

    // Common column names
    private static final String KEY_APP_NAME = "AppName";
    private static final String KEY_IS_CHECKED="isChecked";
    /**
     * Declared UNIQUE in the create statement, so SQLite refuses a second row with the same
     * package name.
     */
    private static final String KEY_PACKAGE = "packageName";
    private static final String KEY_IMAGE = "Image";


    // Table Create Statements
    private static final String CREATE_TABLE_APP = "create table "
            + TABLE_APPS + " (" + KEY_APP_NAME + " text, " +KEY_IS_CHECKED
            + " integer,"+KEY_PACKAGE+ " text UNIQUE," + KEY_IMAGE+ " BLOB)";

    public AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(CREATE_TABLE_APP);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every saved flag and icon, and with the version fixed at 1
        // this runs only if that constant is raised.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_APPS);
        // Create tables again
        onCreate(db);
    }

    //Function to add an installed app to database
    public boolean insertApp(String appName,String pakName,int isChecked){
        // A null name or package leaves its column out, so SQLite stores NULL there, and the image
        // column is never set by this method. Only an SQLiteException gives false, because the
        // result of insert is not checked.
        SQLiteDatabase db;
        ContentValues values;
        try {
            db=this.getWritableDatabase();
            values=new ContentValues();
            if (appName!=null){ values.put(KEY_APP_NAME,appName);}
            if (pakName!=null){ values.put(KEY_PACKAGE,pakName);}
            values.put(KEY_IS_CHECKED,isChecked);

            db.insert(TABLE_APPS,null,values);
            db.close();
            return true;
        } catch (SQLiteException e){
            return false;

        }

    }

    //Function to save installed Apps list to Database
    public boolean saveApps(List<AppInfo> appPackages){
        SQLiteDatabase db;
        ContentValues values;

        db=this.getWritableDatabase();
        values=new ContentValues();
        try {
            //Delete old list
            db.delete(TABLE_APPS,null,null);

            //Add New list
            for (int i = 0; i < appPackages.size(); i++) {
                // One ContentValues object is reused, but all four keys are put on every pass. No
                // value from a previous app carries over, and a null icon stores NULL in the image
                // column.
                values.put(KEY_APP_NAME,appPackages.get(i).getLabel());
                values.put(KEY_IS_CHECKED,appPackages.get(i).getWhiteListed());
                values.put(KEY_PACKAGE,appPackages.get(i).getPackageName());
                values.put(KEY_IMAGE,drawableToBytes(appPackages.get(i).getIcon()));
                // The table was just emptied, so a refused insert here comes only from a package
                // repeated within the list itself, and SQLite returns -1 and skips that row.
                db.insert(TABLE_APPS,null,values);
            }
        } catch (SQLiteException e){
            //Return false on failure
            return false;
        }
        db.close();
        //Return true on success
        return true;

    }

    public List<AppInfo> getAllApps(){
        SQLiteDatabase db=this.getReadableDatabase();
        List<AppInfo> list=new ArrayList<>();
        // An SQLiteException ends reading early and the rows read so far are returned, so callers
        // get a short or empty list rather than an error.
        try {
            Cursor cursor=db.rawQuery("select * from "+TABLE_APPS,null);
            cursor.moveToFirst();
            while (cursor.isAfterLast()==false){
                AppInfo temp=new AppInfo();
                temp.setLabel(cursor.getString(cursor.getColumnIndex(KEY_APP_NAME)));
                int checkedInt=cursor.getInt(cursor.getColumnIndex(KEY_IS_CHECKED));
                temp.setPackageName(cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)));

                boolean checked;
                // Any nonzero stored value counts as whitelisted, so 1 and 2 both give true.
                checked=(checkedInt==0)?false:true;
                // A NULL image, as left by insertApp, gives a null icon through bytesToDrawable.
                temp.setIcon(bytesToDrawable(cursor.getBlob(cursor.getColumnIndex(KEY_IMAGE))));

                temp.setWhiteListed(checked);
                list.add(temp);
                cursor.moveToNext();
            }
            cursor.close();

            db.close();
        } catch (SQLiteException e){

        }
        return list;
    }

    /**
     * Rows are matched by label, not package, so every row sharing that label gets the new flag. A
     * label with no row changes nothing and still returns true.
     */
    public boolean updateChecked(String appName,int checked){
        SQLiteDatabase db;
        ContentValues values;
        try {
            db=this.getWritableDatabase();
            values=new ContentValues();
            values.put(KEY_IS_CHECKED,checked);
            db.update(TABLE_APPS,values,KEY_APP_NAME+" = ? ",new String[]{appName});
        } catch (SQLiteException e){
            return false;
        }
        return true;
    }

    public boolean clearApps(){
        SQLiteDatabase db;
        try {
            db=this.getWritableDatabase();
            db.execSQL("delete from "+TABLE_APPS);
            db.close();
            return true;
        } catch (SQLiteException e){
            return false;
        }
    }

    public List<AppInfo> getUncheckedApps(){
        List<AppInfo> list=new ArrayList<>();
        SQLiteDatabase db=this.getReadableDatabase();
        // NULL flags count as unchecked as well as 0. Icons are not read here, so callers get only
        // label, package and a false flag.
        Cursor cursor=db.rawQuery("select * from "+TABLE_APPS+" where "+KEY_IS_CHECKED+"=0"+" OR "+KEY_IS_CHECKED+" IS NULL",null);

        cursor.moveToFirst();
        while (cursor.isAfterLast()==false){
            AppInfo temp=new AppInfo();
            temp.setLabel(cursor.getString(cursor.getColumnIndex(KEY_APP_NAME)));
            temp.setPackageName(cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)));
            temp.setWhiteListed(false);
            list.add(temp);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return list;
    }

    public boolean hasPackage(String packageName){
        SQLiteDatabase db=this.getReadableDatabase();
        // The name is trimmed before matching, so " com.x " finds the row stored as "com.x", and
        // it is passed as a bound argument rather than joined into the SQL text.
        Cursor cursor=db.rawQuery("select * from "+TABLE_APPS+" where "+KEY_PACKAGE+"=?",new String[]{packageName.trim()});
        if (cursor!=null){
            cursor.moveToFirst();
            // True as soon as at least one matching row exists.
            if (cursor.moveToFirst()){
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public static Drawable bytesToDrawable(byte[] bytes){
        if (bytes!=null){
            // Decoding uses the static appContext resources, so it needs a prior constructor call.
            // Bytes that BitmapFactory cannot decode give a BitmapDrawable with no bitmap.
            return new BitmapDrawable(appContext.getResources(),BitmapFactory.decodeByteArray(bytes,0,bytes.length));
        } else {
            return null;
        }
    }

    /**
     * Draws any drawable into a bitmap at its intrinsic size (1 pixel where it has none). A null
     * drawable gives null bytes.
     */
    public static byte[] drawableToBytes(Drawable d){
        if (d==null){ return null;}
        // A drawable with no intrinsic size reports -1, which Math.max lifts to 1, while a 48 by
        // 48 icon gives a 48 by 48 bitmap.
        Bitmap bitmap=Bitmap.createBitmap(Math.max(1,d.getIntrinsicWidth()),Math.max(1,d.getIntrinsicHeight()),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        // The bounds must cover the canvas, or draw would paint at whatever bounds the drawable
        // already had.
        d.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        d.draw(canvas);
        ByteArrayOutputStream stream=new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
        return stream.toByteArray();
    }

}
