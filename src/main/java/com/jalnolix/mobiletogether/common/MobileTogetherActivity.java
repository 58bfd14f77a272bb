/*
 * Static helpers that answer queries about media players, sensors, network state, HTTP requests,
 * image processing, hashing, charset conversion and device folders, plus static flags that
 * activities share. Calls that need a live screen are forwarded to the active
 * MobileTogetherWorkingActivity instance, and each has a fallback for when there is no active
 * instance. Many helpers return an Object array in which index 0 holds error text (null on
 * success) and the later slots hold the result. Because the state is static, a value written
 * through a setter here is seen by every subclass instance.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Service;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseIntArray;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public abstract class MobileTogetherActivity extends MobileTogetherActivityBase
{
    ///////////////////////////////////////////////////////////////////////////
    //////// Flags for activities ////////
    protected static boolean m_bRefreshDesignFileListOnResume = false;
    /**
     * Written only through SetLastLoadedDesignFilePath and read through
     * GetLastLoadedDesignFilePath; it stays null until the first set.
     */
    private static String m_sLastLoadedDesignFilePath;
    protected static boolean s_m_bRestartLastLoadedDesignFile = false;
    
    protected static Bundle s_m_oRecreationBundle = null;
    protected static boolean s_m_bOriginalSolutionStartedFromShortcut = false;

    /**
     * IsCreated and GetCreatedActivity only read this field, so it is null until an instance is
     * stored here.
     */
    protected static MobileTogetherActivity s_m_oCreatedActivity = null;
    
    ///////////////////////////////////////////////////////////////////////////

    /* Flags for activities */
    protected static void SetRefreshDesignFileListOnResume(boolean val)
    {
        m_bRefreshDesignFileListOnResume = val;
    }

    protected static void SetLastLoadedDesignFilePath(String s)
    {
        m_sLastLoadedDesignFilePath = s;
    }

    protected static String GetLastLoadedDesignFilePath()
    {
        return m_sLastLoadedDesignFilePath;
    }
    
    static boolean IsCreated()
    {
        return s_m_oCreatedActivity!=null;
    }
    
    static MobileTogetherActivity GetCreatedActivity()
    {
        return s_m_oCreatedActivity;
    }
    
    static void SetIsOriginalSolutionStartedFromShortcut(boolean s)
    {
        s_m_bOriginalSolutionStartedFromShortcut = s;
    }
 
    @Override
    protected void StoreRecreationBundle()
    {
    }
    
    /**
     * Always returns null, so any caller must handle a missing bundle.
     */
    protected Bundle GetRecreationBundle()
    {
        return null;
    }

    /**
     * Forwards to whichever activity the base class currently marks as calculating, passing the
     * array through to that instance; returns false when no activity is calculating.
     */
    static boolean GetSizeForConstrainedWidth(long[] i_resultRowData)
    {
        if (m_CurrentCalculatingActivity != null)
        {
            return m_CurrentCalculatingActivity.GetSizeForConstrainedWidth(i_resultRowData);
        }
        return false;
    }

    static void GetControlWidth(long eid, String[] i_sObjectName, int[] i_nParentControlId)
    {
        MobileTogetherWorkingActivity.GetControlWidth(eid, i_sObjectName, i_nParentControlId);
    }

    public static int GetPixelsForTextSize(int i_nSize)
    {
        return MobileTogetherWorkingActivity.GetPixelsForTextSize(i_nSize);
    }

    /**
     * Logs and returns an empty string when no working activity is active, so callers get ""
     * rather than null.
     */
    static String GetAttributeForPlaybackSnapshot(long eid, String entire_node)
    {
        if (MobileTogetherWorkingActivity.getActiveInstance() == null)
        {
            LogE("MobileTogetherActivity", "GetAttributeForPlaybackSnapshot: Working activity is null");
            return "";
        }
        return MobileTogetherWorkingActivity.getActiveInstance().GetAttributeForPlaybackSnapshot(eid, entire_node);
    }

    /**
     * With no active working activity, this builds a {error, value} pair itself: commands 0 and 3
     * count as status queries and get {null, "0"}, while any other command, for example 1, gets
     * {error text, null}. The error text is localized when the application context exists;
     * otherwise a fixed English text is used.
     */
    static Object MakeAudioCallback(int eid, int i_nStatusCommand)
    {
        if (MobileTogetherWorkingActivity.getActiveInstance() == null)
        {
            Object[] result = new Object[2];
            
            if(i_nStatusCommand == 0 || i_nStatusCommand == 3)
            {
                // status query, return zero
                result[1] = "0";
                result[0] = null;
            }
            else
            {
                // other commands, this is an error
                if(MobileTogetherActivityBase.s_m_oApplicationContext != null)
                {
                    result[0] = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorAudioPlayerNotStarted);
                }
                else
                {
                    result[0] = "Audio player not started";
                }
            }

            return result;
        }
        return MobileTogetherWorkingActivity.getActiveInstance().MakeAudioCallback(eid, i_nStatusCommand);
    }

    /**
     * Works like MakeAudioCallback, except that only command 0 is treated as a status query here;
     * command 3 yields the not-started error.
     */
    static Object MakeVideoCallback(long eid, int i_nStatusCommand)
    {
        if (MobileTogetherWorkingActivity.getActiveInstance() == null)
        {
            Object[] result = new Object[2];

            if(i_nStatusCommand == 0)
            {
                // status query, return zero
                result[1] = "0";
                result[0] = null;
            }
            else
            {
                // other commands, this is an error
                if(MobileTogetherActivityBase.s_m_oApplicationContext != null)
                {
                    result[0] = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorVideoPlayerNotStarted);
                }
                else
                {
                    result[0] = "Video player not started";
                }
            }

            return result;
        }
        return MobileTogetherWorkingActivity.getActiveInstance().MakeVideoCallback(eid, i_nStatusCommand);
    }

    /**
     * Short-circuits to false when no working activity is active, so the instance method runs only
     * on a non-null instance.
     */
    static boolean isNfcStarted()
    {
        return (MobileTogetherWorkingActivity.getActiveInstance()!=null && MobileTogetherWorkingActivity.getActiveInstance().isNfcStarted());
    }

    static boolean isGeolocationStarted()
    {
        return (MobileTogetherWorkingActivity.getActiveInstance()!=null && MobileTogetherWorkingActivity.getActiveInstance().isGeolocationStarted());
    }
    
    /**
     * First checks the legacy per-type WiFi NetworkInfo; on API 23 and later it also checks
     * whether the active network uses a WiFi transport. Either test is enough to return true, and
     * a missing context or ConnectivityManager gives false.
     */
    static boolean isWiFiConnected()
    {
        if (MobileTogetherActivityBase.s_m_oApplicationContext == null)
        {
            return false;
        }
    
        ConnectivityManager cm = (ConnectivityManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        
        if (cm!=null)
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo!=null && networkInfo.isConnected())
        {
            return true;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cm != null)
        {
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities nwInfo = null;
            if (activeNetwork != null)
                nwInfo = cm.getNetworkCapabilities(activeNetwork);
            if (nwInfo != null && nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * False when no working activity is active; otherwise the instance's text-to-speech state
     * decides.
     */
    static boolean isSpeaking()
    {
        return (MobileTogetherWorkingActivity.getActiveInstance()!=null && MobileTogetherWorkingActivity.getActiveInstance().isTextToSpeechSpeaking());
    }

    /**
     * Tests from narrow to broad and returns true on the first hit: the active NetworkInfo, then
     * on API 21 and later the WiFi and mobile types one by one, then on API 23 and later the
     * active network's capabilities. A network that is still connecting already counts as
     * available.
     */
    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Service.CONNECTIVITY_SERVICE);
        if(cm == null)
        {
            return false;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo!=null && networkInfo.isConnectedOrConnecting())
        {
            return true;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo!=null && networkInfo.isConnectedOrConnecting())
            {
                return true;
            }
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo!=null && networkInfo.isConnectedOrConnecting())
            {
                return true;
            }
        }
        
        // Any one of three tests is enough: the INTERNET capability, a WiFi transport or a
        // cellular transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities nwInfo = null;
            if (activeNetwork != null)
                nwInfo = cm.getNetworkCapabilities(activeNetwork);
            if (nwInfo != null && nwInfo.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            {
                return true;
            }
            if (nwInfo != null && nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                return true;
            }
            if (nwInfo != null && nwInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns {error text, metadata, httpStatus}; the body itself goes to TransferUtf8ResponseChunk.
     * Without a network, [0] holds the localized error text and [1] and [2] stay null.
     */
    static Object MakeHttpRequest(long nSolutionID, String sURL, String sRequestMethod, byte[] requestBody, int timeout)
    {
        Object[] result = new Object[3];

        // With no network the method returns before a requester is created, so no request is made.
        boolean isNetworkAvailable = MobileTogetherActivity.isNetworkAvailable();
        
        if (!isNetworkAvailable)
        {
            result[0] = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_NoNetworkConnection); 
            return result;
        }
        
        HttpRequester oRequester = new HttpRequester();
        
        StringBuilder sbMetaData = new StringBuilder();
        StringBuilder sbBody = new StringBuilder();
        int[] anHttpResponse = new int[1];


        // The workflow is looked up before the request so its server's port change can be
        // committed or reverted once the outcome is known.
        Workflow oWorkflow = WorkflowManager.getInstance().getWorkflow(nSolutionID);
        
        if(MobileTogetherActivityBase.m_Task != null)
        {
            // The requester is registered with the shared task only while requestWithRetry runs
            // and is cleared on normal return.
            MobileTogetherActivityBase.m_Task.setRequester(oRequester);
        }


        oRequester.requestWithRetry(nSolutionID, sRequestMethod, sURL, timeout, requestBody, sbMetaData, sbBody, anHttpResponse);

        if(MobileTogetherActivityBase.m_Task != null)
        {
            MobileTogetherActivityBase.m_Task.setRequester(null);
        }
        
        // sbBody receives the error text, not the response body, which is why an empty sbBody
        // counts as success further down.
        result[0] = sbBody.toString();
        result[1] = sbMetaData.toString();
        // The HTTP status is returned as a decimal string, for example 404 becomes "404".
        result[2] = String.valueOf(anHttpResponse[0]);
        
        // Solution id 0 has no workflow server to update. Otherwise the server's temporary port is
        // kept when there was no error text, and reverted otherwise.
        if (nSolutionID != 0 && oWorkflow != null)
        {
            String sWorkflowServer = oWorkflow.getServer();
            MobileTogetherSettings.ServerConfig oServer = MobileTogetherSettings.getInstance().findServerByName(sWorkflowServer);

            if (oServer != null)
            {
                boolean bNoError = (sbBody.length()==0);
                oServer.commitPortChange(bNoError);
            }
            else
            {
                MobileTogetherActivityBase.LogE("MobileTogetherActivity", "MakeHttpRequest: oServer is null!");
            }
        }

        return result;
    }

    
    static boolean isWaitCursorShown()
    {
        return isShowingWaitCursor();
    }
    
    /**
     * Both color arrays are flat RGB triples. Triple k of i_anColorsChangeTo replaces triple k of
     * i_anColorsSearch, so the second array needs at least as many triples as the first. If a
     * search color is listed twice, the later index overwrites the earlier one in the map.
     */
    static Object getChangedColorImage(byte[] i_aImageData, int[] i_anColorsSearch, int[] i_anColorsChangeTo, int i_nOutputQuality)
    {
        Bitmap bitmap = null;
        Object[] ret_res = {null, null};
        SparseIntArray animColorsSearch = new SparseIntArray();
        
        for(int i = 0; i < i_anColorsSearch.length; i += 3)
        {
            // Building each key with alpha 0 makes it equal to the pixel's RGB bits: {255,0,0}
            // becomes 0x00FF0000, which is the value a masked pixel is looked up by.
            animColorsSearch.put(Color.argb(0, i_anColorsSearch[i], i_anColorsSearch[i+1], i_anColorsSearch[i+2]), i / 3);
        }
        
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap must be mutable so that setPixels and setPixel can change it in place.
            options.inMutable = true;
            
            bitmap = BitmapFactory.decodeByteArray(i_aImageData, 0, i_aImageData.length, options);
            // decodeByteArray returns null for data it cannot decode, which is reported as an
            // error instead of being processed.
            if (bitmap == null)
            {
                LogE("MobileTogetherActivity", "Unknown error on changing image colors!");
                ret_res[0] = "Unknown error on changing image colors!";
                return ret_res;
            }
            int []anImageColors = null;
            try
            {
                // A full int buffer of width times height pixels can be large; if it cannot be
                // allocated, the catch below falls back to pixel-by-pixel access.
                anImageColors = new int[bitmap.getWidth()*bitmap.getHeight()];
                bitmap.getPixels(anImageColors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                for(int i = 0; i < anImageColors.length; i++)
                {
                    // Masking with 0xFFFFFF drops alpha, so a match ignores transparency; -1 means
                    // the color is not in the search list.
                    int nOldColorIndex = animColorsSearch.get(anImageColors[i] & 0xFFFFFF, -1);

                    if (nOldColorIndex != -1)
                    {
                        // The original alpha is kept: pixel 0x80FF0000 matched to the new color
                        // {0,255,0} becomes 0x8000FF00.
                        int nAlpha = Color.alpha(anImageColors[i]);
                        anImageColors[i] = Color.argb(nAlpha, i_anColorsChangeTo[nOldColorIndex * 3 + 0], i_anColorsChangeTo[nOldColorIndex * 3 + 1], i_anColorsChangeTo[nOldColorIndex * 3 + 2]);
                    }
                }

                bitmap.setPixels(anImageColors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            catch (OutOfMemoryError e)
            {
                // Slower path: each pixel is read and written individually, so no full-image
                // buffer is needed.
                e.printStackTrace();
                // not enough memory for the pixel buffer: change the pixels one by one
                for (int x = 0; x < bitmap.getWidth(); x++)
                {
                    for (int y = 0; y < bitmap.getHeight(); y++)
                    {
                        int originalPixel = bitmap.getPixel(x, y);
                        int nOldColorIndex = animColorsSearch.get(originalPixel & 0xFFFFFF, -1);
                        if (nOldColorIndex != -1)
                        {
                            int alpha = Color.alpha(originalPixel);

                            int nNewColor = Color.argb(alpha, i_anColorsChangeTo[nOldColorIndex * 3 + 0], i_anColorsChangeTo[nOldColorIndex * 3 + 1], i_anColorsChangeTo[nOldColorIndex * 3 + 2]);
                            bitmap.setPixel(x, y, nNewColor);
                        }
                    }
                }
            }
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The output keeps JPEG when the decoder reported a JPEG type; every other type is
            // re-encoded as PNG, which is lossless, so the quality value only takes effect for
            // JPEG.
            String sImageType = options.outMimeType.toLowerCase(Locale.getDefault());

            if ((sImageType.contains("jpeg") || sImageType.contains("jpg")))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, i_nOutputQuality, bs);
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, i_nOutputQuality, bs);
            }
            bs.close();
            bitmap.recycle();
            // The bytes are read from the stream after compression has finished; recycling the
            // bitmap first does not affect them.
            ret_res[1] = bs.toByteArray();
        }
        catch (OutOfMemoryError e)
        {
            if(bitmap != null)
            {
                bitmap.recycle();
            }

            if(s_m_oApplicationContext != null)
            {
                ret_res[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
            }
            else
            {
                ret_res[0] = "Out Of Memory!";
            }
        }
        catch (IOException e)
        {
            if(bitmap != null)
            {
                bitmap.recycle();
            }
            ret_res[0] = e.getLocalizedMessage();
        }

        return ret_res;
    }
    
    /**
     * Scales and rotates an encoded image and re-encodes it as JPEG or PNG according to the
     * caller's type string. The result is {error, bytes}, and exactly one of the two slots is set.
     */
    static Object getTransformedImage(byte[] i_aImageData, int i_nImgWidth, int i_nImgHeight, int i_nOutWidth, int i_nOutHeight, String i_sImagetype, int i_nRotation, int i_nOutputQuality)
    {
        Object[] result = new Object[2];
        Bitmap bitmap = null;
        Bitmap result_bitmap = null;
        
        result[0] = null;
        result[1] = null;

        try
        {
            // When nothing would change (same size, no rotation, quality 100), the input bytes are
            // returned as they are, without decoding, and the image type is ignored.
            if (i_nImgWidth == i_nOutWidth && i_nImgHeight == i_nOutHeight && i_nRotation == 0 && i_nOutputQuality==100)
            {
                result[1] = i_aImageData;
                return result;
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            
            try
            {
                bitmap = BitmapFactory.decodeByteArray(i_aImageData, 0, i_aImageData.length);
                // Scale factors are output size over source size: 800x600 to 400x300 gives 0.5 and
                // 0.5.
                float scaleWidth = ((float) i_nOutWidth) / i_nImgWidth;
                float scaleHeight = ((float) i_nOutHeight) / i_nImgHeight;
    
                Matrix matrix = new Matrix();
    
                if (i_nRotation != 0)
                {
                    // Rotation is applied before scaling, so the scale factors act on the rotated
                    // frame: 800x600 rotated by 90 with scale 0.5/0.5 comes out as 300x400.
                    matrix.postRotate(i_nRotation);
                }
    
                // If either output dimension is 0, no scaling is applied at all and the image
                // keeps its source size.
                if (scaleWidth != 0 && scaleHeight != 0)
                {
                    matrix.postScale(scaleWidth, scaleHeight);
                }
    
                // The caller's source dimensions must fit inside the decoded bitmap; if they do
                // not, createBitmap throws and the outer catch reports the message.
                result_bitmap = Bitmap.createBitmap(bitmap, 0, 0, i_nImgWidth, i_nImgHeight, matrix, true);

                // createBitmap may return the source instance itself, so the source is recycled
                // only when a new bitmap was produced; otherwise the result would be destroyed.
                if(result_bitmap != bitmap)
                {
                    bitmap.recycle();
                    bitmap = null;
                }
    
                // The type check is case-sensitive substring matching on the caller's string;
                // anything not containing "jpeg" or "jpg" becomes PNG.
                if ((i_sImagetype.contains("jpeg") || i_sImagetype.contains("jpg")))
                {
                    result_bitmap.compress(Bitmap.CompressFormat.JPEG, i_nOutputQuality, bs);
                }
                else
                {
                    result_bitmap.compress(Bitmap.CompressFormat.PNG, i_nOutputQuality, bs);
                }
                bs.close();
                result_bitmap.recycle();
    
                result[1] = bs.toByteArray();
            }
            catch (OutOfMemoryError e)
            {
                if(bitmap != null)
                {
                    bitmap.recycle();
                }
                if(result_bitmap != null)
                {
                    result_bitmap.recycle();
                }
                if(s_m_oApplicationContext != null)
                {
                    result[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
                }
                else
                {
                    result[0] = "Out Of Memory!";
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String sError = e.getLocalizedMessage();
            if (sError != null && sError.length() > 0)
            {
                result[0] = sError;
            }
            else
            {
                LogE("MobileTogetherActivity", "Unknown error on transforming image!");
                result[0] = "Unknown error on transforming image!";
            }
        }

        return result;
    }
    
    /**
     * Returns {error, width, height, MIME type}, with the numbers as strings; a 640x480 JPEG gives
     * {null, "640", "480", "image/jpeg"}.
     */
    static Object getTransformImageDimensions(byte[] i_aImageData)
    {
        Object[] anResult = new Object[4];

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is parsed, so no pixel memory is allocated even for large images.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(i_aImageData, 0, i_aImageData.length, options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;

            // The decoder leaves -1 in outWidth and outHeight when it cannot read the header,
            // which is reported as an error with the other slots null.
            if (imageHeight == -1 || imageWidth == -1)
            {
                LogE("MobileTogetherActivity", "Unknown error getting image dimensions!");
                anResult[0] = "Unknown error getting image dimensions!";
            }
            else
            {
                String sImageType = options.outMimeType!=null?options.outMimeType.toLowerCase(Locale.getDefault()):null;

                anResult[0] = null;// no error
                anResult[1] = String.valueOf(imageWidth);
                anResult[2] = String.valueOf(imageHeight);
                anResult[3] = sImageType;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String sError = e.getLocalizedMessage();
            if (sError != null && sError.length() > 0)
            {
                anResult[0] = sError;
            }
            else
            {
                LogE("MobileTogetherActivity", "Unknown error getting image dimensions!");
                anResult[0] = "Unknown error getting image dimensions!";
            }
        }

        return anResult;
    }
    
    /**
     * i_sHashType is a MessageDigest algorithm name; the result is {error, raw digest bytes}, for
     * example 32 bytes for SHA-256. The string is encoded with the platform default charset before
     * hashing.
     */
    static Object CreateHashFromString(String input, String i_sHashType)
    {
        Object[] result = {null, null};
        
        try
        {
            MessageDigest md = MessageDigest.getInstance(i_sHashType);

            result[1] = md.digest(input.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            result[0] = e.getLocalizedMessage();
            LogE("MobileTogetherActivity", "Unknown error on CreateHashFromString!");
            
            // Falls back to a fixed text when the exception carries no message, so an error result
            // never has an empty slot 0.
            if (result[0] == null || ((String)result[0]).isEmpty())
            {
                result[0] = "Unknown error on hash creation!";
            }
        }
        return result;
    }
    
    /**
     * Decodes the bytes with the named charset into {error, string}; an unknown charset name
     * yields {error text, null}.
     */
    static Object HexBinaryToString(byte[] input, String characterSet)
    {
        Object[] result = {null, null};

        try
        {
            result[1] = new String(input, characterSet);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            String sError = e.getLocalizedMessage();
            if (sError != null && sError.length() > 0)
            {
                result[0] = e.getLocalizedMessage();
            }
            else
            {
                LogE("MobileTogetherActivity", "Unknown error on binary to string conversion!");
                result[0] = "Unknown error on binary to string conversion!";
            }

        }

        return result;
    }
    
    /**
     * Reverse of HexBinaryToString: encodes the string with the named charset into {error, bytes}.
     */
    static Object StringToHexBinary(String input, String characterSet)
    {
        Object[] result = {null, null};

        try
        {
            result[1] = input.getBytes(characterSet);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            String sError = e.getLocalizedMessage();
            if (sError != null && sError.length() > 0)
            {
                result[0] = e.getLocalizedMessage();
            }
            else
            {
                LogE("MobileTogetherActivity", "Unknown error on string to binary conversion!");
                result[0] = "Unknown error on string to binary conversion!";
            }

        }

        return result;
    }

    /**
     * Looks up a string resource by name in the app's own package. It returns 0 both when the
     * context or resources are missing and when getIdentifier finds no match, so 0 means not
     * available.
     */
    static int getResourceID(String i_sResName)
    {
        if (MobileTogetherActivityBase.s_m_oApplicationContext == null)
        {
            LogE("MobileTogetherActivity", "getResourceID: Application context is null");
            return 0;
        }
        Resources res = MobileTogetherActivityBase.s_m_oApplicationContext.getResources();

        if (res == null)
        {
            LogE("MobileTogetherActivity", "getResourceID: Resource is null");
            return 0;
        }
        return res.getIdentifier(i_sResName, "string", MobileTogetherActivityBase.s_m_oApplicationContext.getPackageName());
    }

    static boolean isLanguageAvailable(String i_sLanguage)
    {
        return MobileTogetherWorkingActivity.getActiveInstance()!=null && MobileTogetherWorkingActivity.getActiveInstance().isTextToSpeechLanguageAvailable(i_sLanguage);
    }
    
    /**
     * Maps codes 0 to 10 to folders: 0 is the solution-files folder, 1 to 9 are the public media
     * folders in the order shown, and 10 is the external storage root; for example, 3 returns the
     * Downloads path.
     */
    public static String getDeviceDirectory(int i_nDir)
    {
        switch(i_nDir)
        {
            case 0:
                return GetDeviceDirectorySolutionFiles();
            case 1:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath();
            case 2:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            case 3:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            case 4:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            case 5:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
            case 6:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
            case 7:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            case 8:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
            case 9:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
            case 10:
                return Environment.getExternalStorageDirectory().getAbsolutePath();
            default:
                // An unknown code is logged and falls through to the empty-string return below.
                LogE("getDeviceDirectory","directory not found");
        }
        
        return "";
    }

    /**
     * Returns a random (version 4) UUID in its 36-character hyphenated form.
     */
    static String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

}
