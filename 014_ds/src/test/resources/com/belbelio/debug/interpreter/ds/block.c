int counter;

int add(int a, int b)
{
    int sum = a + b;
    {
        int twice = sum * 2;
        counter = twice;
    }
    return sum;
}

int main(void)
{
    return add(2, 3);
}
