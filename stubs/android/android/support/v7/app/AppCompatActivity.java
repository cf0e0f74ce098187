// Stand-in for the support library's AppCompatActivity (the library is not served whole): a framework
// Activity whose support action bar is the framework one.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
