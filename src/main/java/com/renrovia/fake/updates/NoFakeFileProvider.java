/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package com.renrovia.fake.updates;

import androidx.core.content.FileProvider;

public final class NoFakeFileProvider extends FileProvider {
}
