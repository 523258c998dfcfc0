/*
 * Computes a 16-bit CRC over the first length bytes of an array, bit by bit from the high bit,
 * with polynomial 0x1021 and a zero start value; null data yields 0.
 */
package com.bradalin.utils;

public class Crc16Util {
    public static short GetCrc16(byte[] data, int length){
        int i, j;
        int CRC_CCITT = 0x1021;
        int crc = 0;
        if (null != data){
            for(j = 0; length != 0; j++,length--){
                for(i = 0x80; i != 0; i/=2){
                    crc *= 2;
                    if((crc&0x10000) != 0){
                        // Doubling can carry into bit 16; XOR with 0x11021 clears that bit and
                        // applies the polynomial in one step.
                        crc ^= 0x11021;
                    }
                    if((data[j]&i) != 0){
                        crc ^= CRC_CCITT;
                    }
                }
            }
        }
        return (short)crc;
    }

}
