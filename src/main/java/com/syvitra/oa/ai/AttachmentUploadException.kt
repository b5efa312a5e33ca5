package com.syvitra.oa.ai

import java.io.IOException

/** 附件上传阶段失败的错误。 */
class AttachmentUploadException(message: String) : IOException(message)
