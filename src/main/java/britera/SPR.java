package britera;

/** スプライトの各パラメータを保持するクラス. */
public class SPR
{
  /** スプライトのY座標. */
  public int y;
  /** スプライトのX座標. */
  public int x;
  /** スプライトの画像ブロック番号. */
  public int no;
  /** スプライトの各種属性. */
  public int atr;
}
