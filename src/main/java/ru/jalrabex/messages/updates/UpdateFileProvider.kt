/*
 * Subclasses the AndroidX FileProvider unchanged, adding no members or overrides.
 */
package ru.jalrabex.messages.updates

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
