/*
 * Column-name contract that adds nothing beyond Android's BaseColumns _ID and _COUNT.
 */
package com.talmetec.mobile.dc.db;

import android.provider.BaseColumns;

public interface DataColumns extends BaseColumns {
}
