package com.nordator.flowxpert.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.io.cache.DiskBitmapCache;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Singleton
 * Custom Volley implementation which supports client/server
 * authentication.
 */
public final class SslVolley {
    
    private static final String TAG = SslVolley.class.getSimpleName();
    
    //SSL context that encrypts the tunnel between client and server
    private static SSLContext sSslContext;
    
    //Request queue
    private static RequestQueue sRequestQueue;
    
    //Image disk cache
    private static ImageLoader.ImageCache sCache;
    
    //ImageLoader object
    private static ImageLoader sImageLoader;
    
    private SslVolley(){}
    
    /**
     * Init the Volley library
     * @param context
     */
    public static void init(Context context){
        
        // Builds the SSL context, request queue, image cache and image loader, then broadcasts
        // "volley-initialized" so listeners know the getters are usable. Checked exceptions are
        // only logged, and no broadcast is sent after one. Fields assigned before the failing step
        // keep their new values.
        XLog.d(TAG, "init SslVolley...");
        
        // Set up SSL stuff.
        try
        {
            // The library package name is the password for both the keystore and the private key
            // inside it.
            String pkgName = FXLibrary.get().getLibPackageName();

            KeyStore keyStore = null;

            // If loading fails, the exception is only logged and the code carries on with
            // keyStore as it stands.
            try{

                //Load the private key as an InputStream
                InputStream privateStoreInputStream = context.getResources().openRawResource(R.raw.androidclient_cert);  

                //Get instance of default KeyStore type
                String keyStoreType = KeyStore.getDefaultType();
                keyStore = KeyStore.getInstance(keyStoreType);

                //Load a keystore from the input stream
                keyStore.load(privateStoreInputStream, pkgName.toCharArray());

                privateStoreInputStream.close();

            }catch(KeyStoreException kse){
                XLog.d(TAG, ""+kse.getLocalizedMessage());
            }catch(NoSuchAlgorithmException aexp){
                XLog.d(TAG, ""+aexp.getLocalizedMessage());
            }catch(CertificateException cexp){
                XLog.d(TAG, ""+cexp.getLocalizedMessage());
            }catch(IOException iexp){
                XLog.d(TAG, ""+iexp.getLocalizedMessage());
            }

            //Get the key managers from the client key store
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            // This must use the same password as the store. A wrong key password raises
            // UnrecoverableKeyException, which the outer catch logs.
            keyManagerFactory.init(keyStore, pkgName.toCharArray());

            //Initialize the SSL context
            sSslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make the platform defaults verify the
            // server and supply randomness. Only the client key material is custom.
            sSslContext.init(keyManagerFactory.getKeyManagers(), null, null);

            //Create the request queue 
            sRequestQueue = Volley.newRequestQueue(context, new HurlStack(null, sSslContext.getSocketFactory()));

            //Set up the cache
            sCache = new DiskBitmapCache(context.getCacheDir());

            //Create the image loader
            sImageLoader = new ImageLoader(sRequestQueue, sCache);

            // Create the intent.
            Intent intent = new Intent("volley-initialized");

            // Broadcast the intent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } catch (KeyStoreException e) {

            XLog.d(TAG, e.getLocalizedMessage());

        } catch (NoSuchAlgorithmException e) {

            XLog.d(TAG, e.getLocalizedMessage());

        } catch (UnrecoverableKeyException e) {

            XLog.d(TAG, e.getLocalizedMessage());

        } catch (KeyManagementException e) {

            XLog.d(TAG, e.getLocalizedMessage());

        }

    }
    
    /**
     * All three getters return null until init has completed successfully.
     */
    public static SSLContext getSSLContext(){
        return sSslContext;
    }
    
    public static RequestQueue getRequestQueue(){
        return sRequestQueue;
    }
    
    public static ImageLoader getImageLoader(){
        return sImageLoader;
    }

}
