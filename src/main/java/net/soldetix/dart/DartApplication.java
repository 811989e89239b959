/*
 * Holds one mutable flag on the app-wide Application object, exposed only through a plain getter
 * and setter.
 */
package net.soldetix.dart;

import android.app.Application;

public class DartApplication extends Application
{
    private static final String TAG = "DartApplication";
    
    /**
     * Starts false until set.
     */
    private boolean careInterceptBypass;

    public boolean getCareInterceptBypass()
    {
        return this.careInterceptBypass;
    }
    
    public void setCareInterceptBypass(boolean val)
    {
    	this.careInterceptBypass = val;
    }
}
