// Stand-in for the support library's MultiDexApplication, which no registry serves: on the JVM
// every class is on the class path already, so there are no secondary dex files to install and
// a plain Application is all the app needs.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
