/*
 * Serializable holder for id, type, status, free flag, details, three time strings and a Doctor,
 * declared without constructors or accessors.
 */
package com.jalriza.healthtree.domain;

import java.io.Serializable;

public class Consultation implements Serializable {

    /**
     * type : 预约类型status : 预约状态isFree:是否免费 details:症状描述
     */
    private String id;
    private String type;
    private String status;
    private String isFree;
    private String details;
    private String startTime;
    private String endTime;
    private String orderTime;
    private Doctor doctor;

}
