/*
 * Package-private holder whose only field is a single BrandTextView, textView.
 */
package com.pelratro.qsb.adapter;

import com.pelratro.qsb.ui.view.BrandTextView;

class ViewHolder {

    BrandTextView textView;
}
