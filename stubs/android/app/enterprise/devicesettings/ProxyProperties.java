// Stand-in for the device vendor's SDK (Samsung Knox): the firmware class whose presence tells that
// the device supports a global proxy. DeviceSettings looks it up by name and uses nothing of it.
package android.app.enterprise.devicesettings;

public class ProxyProperties {
}
