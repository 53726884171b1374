/*
 * Abstracts starting an activity for a result behind one method.
 */
package com.caltelor.assets.tasks;

import android.content.Intent;

public interface StartActivityForResultInterface {
    void myStartActivityForResult( Intent iSomeIntent,int iInt );
}
