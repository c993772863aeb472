/*
 * Creates and migrates the main encrypted database at schema version 8. It holds favourites, genre
 * info, resume positions, episodes, history, new channels, favourite movies, downloads, movies and
 * codes. onCreate builds the version-8 schema in one pass, while onUpgrade runs each step above
 * the file's old version in ascending order. An upgraded file therefore ends with the same tables
 * and columns as a new one, though voddown's columns end up in a different order. Each step is
 * guarded by oldVersion < N, so adding a version means raising the constructor number, extending
 * onCreate and appending one guarded block.
 */
package app.media;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MainDbHelper extends SQLiteOpenHelper {
    public MainDbHelper(Context context){
        // With version 8, a version-5 file runs the steps guarded by < 6, < 7 and < 8, in that
        // order.
        super(context, "athomics_v2.db", null, 8,new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database){
                database.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }

            @Override
            public void postKey(SQLiteDatabase database){
                database.execSQL("PRAGMA kdf_iter = 32000");
            }
        });
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.rawExecSQL("PRAGMA journal_mode=WAL;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favorite by genre table
        db.execSQL("create table favbygenre(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int);");
        // type plus genreUrl is unique, so the same genre page can be stored once for each type.
        db.execSQL("create unique index favbygenreunique on favbygenre(type,genreUrl);");

        // genre info table
        db.execSQL("create table genreinfo(_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int, subgenre text, isNew int)");

        // resume list table
        db.execSQL("create table resumelist(_id integer primary key autoincrement, mid text, position int, duration int  default 0);");
        // One resume row per mid, so saving a newer position for the same title must replace the
        // row rather than insert another.
        db.execSQL("create unique index resumelistunique on resumelist(mid);");

        // episode table
        db.execSQL("create table episode(_id integer primary key autoincrement, mid text, name text, url text, url2 text, pg int, srt text, genre text, season int,urlXML text, movie int,urlmap text,isNew int default 0)");
        // Uniqueness spans five columns. SQLite treats NULLs as distinct in unique indexes, so
        // rows with a null url2 or urlmap are not deduplicated by this index.
        db.execSQL("create unique index episodeunique on episode(mid,genre,url,url2,urlmap);");

        // favorite list table
        db.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
        // favlist allows one row per genre name.
        db.execSQL("create unique index favlistunique on favlist(genre);");

        // history table
        db.execSQL("create table history(_id integer primary key autoincrement, type int, mid text, title text, url text, url2 text, pg int, srt text, genre text, season int, urlXML text, movie int, urlmap text, regdate int, resumePos int default 0, duration int default 0, quality text, slide text, pg_mode int default 18, star text)");
        // History keeps one row per pair of mid and genre.
        db.execSQL("create unique index historyunique on history(mid, genre);");

        // new channel table
        db.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, urlmap text, movie int default 1, season int default 0)");
        // channelnew, favmovie and voddown each allow one row per mid.
        db.execSQL("create unique index channelnewunique on channelnew(mid);");

        // favorite movie
        db.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, quality text, pg_mode int default 18, star text)");
        db.execSQL("create unique index favmovieunique on favmovie(mid);");

        // vod download
        db.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, extend_count int default 0, status int default 0, pg int default 0)");
        db.execSQL("create unique index voddownunique on voddown(mid)");

        // movie list table
        db.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, star text)");

        // code list table
        db.execSQL("create table codelist(code char(32), startdate int, enddate int);");
        // Each code may appear only once.
        db.execSQL("create unique index codelistunique on codelist(code);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version-1 files lack channelnew; this step runs the same statements as onCreate.
        if(oldVersion < 2){
            // new channel table
            db.execSQL("create table channelnew(_id integer primary key autoincrement, mid text, genre text, title genre, url text,url2 text,srt text, pg int default 0, genreUrl text, urlmap text, movie int default 1, season int default 0)");
            db.execSQL("create unique index channelnewunique on channelnew(mid);");
        }

        if(oldVersion < 3){
            // Existing episode rows read the new isNew column as 0.
            db.execSQL("alter table episode add column isNew int default 0");
        }
        if(oldVersion < 4){
            // favorite movie
            db.execSQL("create table favmovie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, quality text, pg_mode int default 18, star text)");
            db.execSQL("create unique index favmovieunique on favmovie(mid);");

            // favlist is dropped and recreated with the star column, so favourites stored before
            // version 4 do not survive this step.
            db.execSQL("drop table favlist");
            db.execSQL("create table favlist (_id integer primary key autoincrement, genre text, genreUrl text, poster text, type int,pg int,star text);");
            db.execSQL("create unique index favlistunique on favlist(genre);");
        }
        // The version-5 voddown lacks pg and extend_count; the version-6 step below adds both,
        // with the same defaults as onCreate.
        if(oldVersion < 5){
            // vod download
            db.execSQL("create table voddown(mid text, title text, genre text, movie int default 1, url text, path text, totalSize int default 0, regdate int default 0, status int default 0)");
            db.execSQL("create unique index voddownunique on voddown(mid)");
        }
        if(oldVersion < 6){
            db.execSQL("alter table voddown add column pg int default 0");
            db.execSQL("alter table voddown add column extend_count int default 0");
        }
        if(oldVersion < 7){
            // Unlike the other per-mid tables, movie gets no unique index, so duplicate mids are
            // allowed.
            db.execSQL("create table movie(_id integer primary key autoincrement, mid text, genre text, name text, url text, url2 text, pg int, srt text, slide text, isNew int, urlmap text, star text)");
        }
        // Brings pre-version-8 files up to the code list schema that onCreate builds.
        if(oldVersion < 8){
            // code list table
            db.execSQL("create table codelist(code char(32), startdate int, enddate int);");
            db.execSQL("create unique index codelistunique on codelist(code);");
        }
    }
}
