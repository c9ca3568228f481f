/*
 * Empty subclass of FileProvider; it inherits all behavior unchanged.
 */
package dsv.microtransportDelivery.data;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
