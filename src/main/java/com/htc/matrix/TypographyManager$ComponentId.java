package com.htc.matrix;
