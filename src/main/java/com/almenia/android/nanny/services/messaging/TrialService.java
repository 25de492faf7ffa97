/*
 * Keeps a trial counter in a text file inside a "lairT" folder under the public Documents
 * directory. Each call to stillHasTrialCredits reads the count and, if it is positive, writes back
 * one less and returns true. If the file is missing, it is first created with the initial credit.
 * resetTrial deletes the file, so the next check starts over from the initial credit.
 * canWriteOnExternalStorage only reports whether external storage is mounted; nothing in this
 * class calls it.
 */
package com.almenia.android.nanny.services.messaging;

import android.os.Environment;

import com.almenia.android.nanny.Ln;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TrialService {

    /**
     * The starting count, written as text when the file does not exist yet.
     */
    private String credit="10";

    /**
     * Example: file holds 3, so 2 is written and true is returned. A missing file is created with
     * 10, reduced to 9, and true is returned. A file holding 0 gives false and nothing is written.
     */
    public boolean stillHasTrialCredits() {
        boolean result=true;
        Ln.i("still has trial credits?");

        int currentTrialCredit;
        try {
            currentTrialCredit = readCurrentTrialCredit();
        } catch (IOException e) {
            Ln.e("Exception reading trial credits: " + e.getMessage(),e);
            e.printStackTrace();
            // A read failure returns true without touching the file.
            return result;
        }
        if(currentTrialCredit>0) {
            try {
                // A failed write is only logged, and the result stays true.
                reduceCredit(currentTrialCredit);
            } catch (IOException e) {
                Ln.e("Exception reducing credit: " + e.getMessage(),e);
                e.printStackTrace();
            }

        }
        else{
            Ln.i("no trial credits found");
            result=false;
        }
        return result;
    }
    public void resetTrial()
    {
        String FILENAME="lairT_2017.txt";
        String fullpath=getAlbumStorageDir().getAbsolutePath()+"/"+FILENAME;
        File file = new File(fullpath);
        // The deletion result is not checked. The log line is written even if no file existed.
        file.delete();
        Ln.i("File: " + FILENAME + " deleted");

    }

    private void reduceCredit(int currentTrialCredit) throws IOException {
        String FILENAME="lairT_2017.txt";
        String fullpath=getAlbumStorageDir().getAbsolutePath()+"/"+FILENAME;
        int newCredit=currentTrialCredit-1;
        String temp= ""+newCredit;

        // Overwrites the whole file with just the new number.
        FileOutputStream fos = new FileOutputStream(fullpath);
        fos.write(temp.getBytes());
        fos.close();
        Ln.i("File: "+FILENAME+" written with new credit: "+newCredit);

    }


    public static boolean canWriteOnExternalStorage(){
        boolean result=false;

        // Get the external storage state
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state)){
            Ln.i("External Storage accessible");
            result=true;
        }
        else{
            Ln.i("External Storage not accessible");
        }

        return result;
    }

    public File getAlbumStorageDir() {
        // Trial folder inside the public documents directory, created if missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "lairT");
        // mkdirs is called on every lookup, and its result is ignored.
        file.mkdirs();

        return file;
    }
    private int readCurrentTrialCredit() throws IOException {
        String FILENAME="lairT_2017.txt";
        int intData;
        String fullpath=getAlbumStorageDir().getAbsolutePath()+"/"+FILENAME;
        try {
            Ln.i("Reading File: " + fullpath);
            FileInputStream fis = new FileInputStream(fullpath);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            // Only the first line is used. An empty file gives null, and a non-integer line makes
            // the Integer constructor throw NumberFormatException, which is not an IOException.
            String resultTextData= bufferedReader.readLine();
            Ln.i("found "+resultTextData + " trial credits");
            intData=new Integer(resultTextData);

        }
        catch (FileNotFoundException e)   {
            //if file not found - initialize new file
            Ln.i("File: "+fullpath+" not found! Creating initial file...");
            // Writing the initial file can itself throw IOException, which propagates to
            // stillHasTrialCredits.
            FileOutputStream fos = new FileOutputStream(fullpath);
            fos.write(credit.getBytes());
            fos.close();
            Ln.i("File: "+FILENAME+" written !");
            intData=new Integer(credit);
        }

        return intData;
    }

}
