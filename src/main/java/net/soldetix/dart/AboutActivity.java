package net.soldetix.dart;

import android.os.Bundle;
import android.widget.TextView;

import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.util.SkyLog;

public class AboutActivity extends BaseActivity
{
    private static final String TAG = "AboutActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        if (getParent() instanceof TabActivity)
        {
            // For example, a title of "About" becomes "<app name> - About".
            setTitle(getString(R.string.app_name)+" - "+getTitle());
        }

        try
        {
            DeviceUtil deviceUtil = new DeviceUtil(this);
            String version = "Version "+deviceUtil.getLongVersion();

            TextView textView = (TextView)findViewById(R.id.text_version);
            textView.setText(version);
            
            textView = (TextView)findViewById(R.id.text_copyright);
            textView.setText(getString(R.string.about_copyright)
                    .replace("{PRIVACY_URL}", getString(R.string.privacy_url)));
        }
        catch (Exception e)
        {
            SkyLog.e(TAG, "EXCEPTION: ", e);
        }
     }
}
