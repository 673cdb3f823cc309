package com.galdelia.service;

parcelable JBCPServiceParameter;
