/*
 * Registers the Android extensions' Parcelize and view components for one Kotlin compilation,
 * choosing them from two configuration entries. The feature set decides which groups are wanted,
 * and the experimental flag both gates Parcelize and is handed to the view registration. When no
 * feature set is configured, every feature counts as requested.
 */
package build.kae;

import com.intellij.mock.MockProject;
import java.util.EnumSet;
import java.util.Set;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.android.synthetic.AndroidExtensionsFeature;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/**
 * Same as AndroidComponentRegistrar.registerProjectComponents of kotlin-android-extensions 1.9.x,
 * minus its first statement, reportRemovedError(), which fails every compilation since Kotlin 1.8.
 */
public final class KaeRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        Set<AndroidExtensionsFeature> features = configuration.get(AndroidConfigurationKeys.INSTANCE.getFEATURES());
        // A null set means no feature list was given, so EnumSet.allOf turns on each
        // AndroidExtensionsFeature value.
        if (features == null) features = EnumSet.allOf(AndroidExtensionsFeature.class);
        // Only the exact string "true" enables it; null, "TRUE" or "1" all leave it false.
        boolean experimental = "true".equals(configuration.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
        // Parcelize needs both conditions, so features {PARCELIZE, VIEWS} without the flag
        // register only the view extensions.
        if (experimental && features.contains(AndroidExtensionsFeature.PARCELIZE)) {
            AndroidComponentRegistrar.Companion.registerParcelExtensions(project);
        }
        if (features.contains(AndroidExtensionsFeature.VIEWS)) {
            AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
        }
    }

    /**
     * Reports false as the registrar's K2 support flag.
     */
    public boolean getSupportsK2() {
        return false;
    }
}
