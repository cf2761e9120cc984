package com.jalriza.healthtree.domain;

/**
 * 可以预约的时间
 */

public class TelCanBuy {
}
