/*
 * Screen that sets the activity_paycode layout on top of the BaseActivity setup.
 */
package com.example.apologize.excetek;

import android.os.Bundle;

import com.example.apologize.excetek.Base.BaseActivity;

public class PayCode extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paycode);
    }
}
