/*
 * Writes any object to a file as JSON with Gson and reads a JSON file back into a list whose
 * elements are of a given class. Neither method throws: I/O and parse failures are printed as
 * stack traces, and the reader is closed in finally.
 */
package app.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alroro.lib.stat.util.ListTypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class JsonFiles {

    //write to file
    public static void writeJson(Object obj , String fileName){
        // A null object returns before the file is opened, so an existing file is left as it was.
        if(obj == null){
            return;
        }
        Gson gson = new Gson();
        FileWriter fw = null ;
        try {
            fw = new FileWriter(fileName);
            gson.toJson(obj,fw);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(fw!=null)
                    fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //read from file
    public static <T> List<T> readJsonList(String fileName , Class<T> cls){
        // A null or empty name returns null; a failed open or parse also returns null, since
        // objList keeps its initial value.
        if(TextUtils.isEmpty(fileName)){
            return null;
        }
        Gson gson = new Gson();
        FileReader fr = null;
        List<T> objList = null;
        try {
            fr = new FileReader(fileName);
            objList = gson.fromJson(fr, new ListTypeToken(cls));
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                if(fr != null)
                    fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return objList;
    }
}
