package com.evsavik.apple.evsavik_mis.dialog
