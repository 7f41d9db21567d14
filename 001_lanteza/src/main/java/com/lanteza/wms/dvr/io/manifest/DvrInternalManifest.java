package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

public class DvrInternalManifest extends DvrManifestBase
{
}
