package com.lanteza.wms.drm.playready;

public class PlayReadyEncryptionResult
{
}
