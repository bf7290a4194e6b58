package com.taltetix.utils.shape;

/**
 * 描述:形状类型 </p>
 */
public enum ShapeType
{
    /**
     * 圆形 </p>
     */
    CIRCLE,
    /**
     * 圆角矩形 </p>
     */
    ROUNDED_RECTANGLE
}
