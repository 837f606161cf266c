package com.garsadex.activity;

/**
 *  easyapp util非透明
 */
public class EasyappUtilNonTransparent extends EasyappUtil
{

}
