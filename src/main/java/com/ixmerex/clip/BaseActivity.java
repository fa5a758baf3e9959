package com.ixmerex.clip;

import androidx.appcompat.app.AppCompatActivity;

/* Base Activity */
public class BaseActivity extends AppCompatActivity {
}
