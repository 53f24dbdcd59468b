package com.dallero.domain.entity;

import com.dallero.data.entity.program.PageData;
import com.dallero.data.entity.program.VideoData;

/**
 * Represents an advice card
 */
public class AdviceInfo {

    // Represents a page advice
    public PageData PageData;

    // Represents a video advice
    public VideoData VideoData;

    // Used to know the type of advice
    public int AdviceInfoType;
}
