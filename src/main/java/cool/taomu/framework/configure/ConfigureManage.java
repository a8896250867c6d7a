/*
 * Maps the YAML onto a ConfigureEntity through SnakeYAML's bean constructor, so top-level keys
 * must match its properties, such as mqtt, and nested keys must match the MqttEntity setters. Any
 * failure is rethrown unchecked through sneakyThrow, whether it is a missing file or a YAML key
 * with no matching property.
 */
package cool.taomu.framework.configure;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.spi.annotation.Spi;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * 每次调用时读取 YAML 配置：系统属性 configure.file 指定的文件，否则为 classpath 中的 configure.yml
 */
@Spi("taomu-configure")
public class ConfigureManage implements IConfigureManage<ConfigureEntity> {

    @Override
    public ConfigureEntity loadConfig() {
        final String file = System.getProperty("configure.file");
        // Try-with-resources closes the stream whichever of the two sources was chosen.
        try (InputStream in = file != null ? new FileInputStream(file)
                : ConfigureManage.class.getClassLoader().getResourceAsStream("configure.yml")) {
            return new Yaml(new Constructor(ConfigureEntity.class, new LoaderOptions())).load(in);
        } catch (Throwable e) {
            throw Exceptions.sneakyThrow(e);
        }
    }
}
