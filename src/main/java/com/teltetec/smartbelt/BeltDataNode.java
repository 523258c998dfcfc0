package com.teltetec.smartbelt;

import com.teltetec.smartband.BandDataNode;

/**
 * One set of the belt's four notification buffers (fibre sensor, then acceleration X, Y and Z):
 * the belt's characteristic ids are the band's, so the band's node decodes them (and the range,
 * ACC_RANGE, is the one the band's nodes share).
 */
public class BeltDataNode extends BandDataNode {
}
