package com.galdelia;

import com.galdelia.service.BeaconEvent;

interface JBCPBeaconEventFilterAIDL {
    boolean filterBeaconEvent(in BeaconEvent beaconEvent);
}
