package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
}
