package ui

import androidx.appcompat.app.AppCompatActivity

/** The base of the Flutter container page, which lays its own overlay over the content. */
open class BaseActivity : AppCompatActivity()
