/*
 * Declares an activity with no members beyond those BaseActivity provides.
 */
package com.pelratro.qsb.ui.activity;

import com.pelratro.qsb.BaseActivity;

public class ValidateReceiveActivity extends BaseActivity {
}
