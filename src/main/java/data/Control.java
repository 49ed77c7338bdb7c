package data;

/**
 * 速度制御系と制御対象（粘性摩擦のある質量）
 * <br>
 * One execute() is one sample step of 1/1000 s. A new Control has its PI speed control running;
 * once stopped, the force given by setForce drives the plant as it is. A force is counted in
 * steps of FORCE_UNIT of the plant's force.
 */
public class Control {

    /** サンプリング周期 [s] */
    static final double SAMPLING_TIME = 0.001;

    /** 力操作量の単位 */
    public static final double FORCE_UNIT = 0.0048828125;

    int speedGain;
    int integralGain;
    double inertia;
    double friction;

    boolean speedControl = true;

    double time;
    double force;
    double acceleration;
    double speed;
    double position;
    double integral;

    /** 比例ゲイン、積分ゲイン、慣性質量、粘性摩擦を設定する（状態は変えない） */
    public void setParameter(int speedGain, int integralGain, double inertia, double friction) {
        this.speedGain = speedGain;
        this.integralGain = integralGain;
        this.inertia = inertia;
        this.friction = friction;
    }

    /** 速度制御を停止し、setForceの力で制御対象を駆動する */
    public void stopSpeedControl() {
        speedControl = false;
    }

    /** 時刻、力、加速度、速度、位置、積分値を0に戻す */
    public void resetControl() {
        time = 0.0;
        force = 0.0;
        acceleration = 0.0;
        speed = 0.0;
        position = 0.0;
        integral = 0.0;
    }

    /** 1サンプル実行する */
    public void execute() {
        time += SAMPLING_TIME;
        if (speedControl) {
            double e = spd_ramp(time) - speed;
            integral += e * SAMPLING_TIME;
            force = speedGain * e + integralGain * integral;
        }
        acceleration = (force * FORCE_UNIT - friction * speed) / inertia * SAMPLING_TIME;
        speed += acceleration;
        position += speed * SAMPLING_TIME;
    }

    public void setForce(double force) {
        this.force = force;
    }

    public double getForce() {
        return force;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public double getSpeed() {
        return speed;
    }

    public double getPosition() {
        return position;
    }

    /** 速度ランプ指令：clockそのもの */
    public double spd_ramp(double clock) {
        return clock;
    }

    /** S字速度指令：0から1へ、両端で平ら */
    public double getS_Curve(double clock) {
        return (3.0 - 2.0 * clock) * clock * clock;
    }
}
