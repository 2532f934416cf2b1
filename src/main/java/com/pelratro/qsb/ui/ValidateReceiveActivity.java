/*
 * An activity with no behaviour of its own beyond BaseActivity.
 */
package com.pelratro.qsb.ui;

import com.pelratro.qsb.BaseActivity;

public class ValidateReceiveActivity extends BaseActivity
{
}
