/*
 * Lazily gets the shared manager by loading CrowdsourceManager by name and reflectively invoking
 * its static getSingleton, then caching the result in a static field.
 */
package com.dalrebex.crowdsource.core;

import java.lang.reflect.Method;

public class CrowdsourceManagerFactory  {

    static CrowdsourceManagerInterface mgr = null;

    public static CrowdsourceManagerInterface getSingleton() {

        try {


            if (mgr == null) {
                // run init

                Class mgrClass = Class.forName("com.dalrebex.crowdsource.core.CrowdsourceManager");
                Method mgrInitMethod = mgrClass.getDeclaredMethod("getSingleton", null);

                mgr = (CrowdsourceManagerInterface)  mgrInitMethod.invoke(null, null);

            }
            return mgr;

        } catch (Exception e) {
            // Any reflection or cast failure leaves mgr null, so this call returns null and the
            // next call tries again.
            e.printStackTrace();
        }

        return null;
    }


}
