package quavador.topscene;

public abstract class TopSceneSender {
    public abstract void setPackageName(String packageName);
    public abstract void setDisplayName(String displayName);
    public abstract boolean send(String msg);
}
