package com.pelratro.qsb.ui.activity;

import com.pelratro.qsb.BaseActivity;

/**
 * 选择位置（所属城市）页面的基类。Its one screen, SetLocationActivity, needs nothing beyond
 * BaseActivity.
 */
public class BaseLocationActivity extends BaseActivity {
}
